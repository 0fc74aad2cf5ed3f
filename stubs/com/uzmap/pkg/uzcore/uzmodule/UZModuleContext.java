// Stand-in for the app engine SDK's call context: it holds the JS params and the Context, and hands
// the JSON given to success() to the JS callback that it was made with.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import org.json.JSONObject;

import java.util.function.Consumer;

public class UZModuleContext {

    private final JSONObject mParams;
    private final Context mContext;
    private final Consumer<JSONObject> mJsCallback;

    public UZModuleContext(JSONObject params, Context context, Consumer<JSONObject> jsCallback) {
        mParams = params;
        mContext = context;
        mJsCallback = jsCallback;
    }

    public String optString(String name) {
        return mParams.optString(name);
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * The delete flag is ignored in this stub, so the same callback can be answered again; in the
     * app engine SDK, true removes the JS callback after this answer.
     */
    public void success(JSONObject ret, boolean delete) {
        mJsCallback.accept(ret);
    }
}
