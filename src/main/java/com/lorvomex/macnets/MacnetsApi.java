/*
 * Exposes the tunnel login to script code through the UZModule bridge. jsmethod_login reads id,
 * domain and password from the call, adds the MAC address obtained from MacAddressUtils, and hands
 * them to the Macnets singleton. The listener answers the same module context with a JSON object
 * whose code is 200 on success, or 201 with the status message on failure. onActivityResult
 * forwards a JSON result string to mJsCallback for request code 100, and onClean drops that
 * callback.
 */
package com.lorvomex.macnets;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

public class MacnetsApi extends UZModule {

	private UZModuleContext mJsCallback;

	static final int ACTIVITY_REQUEST_CODE_A = 100;

	public MacnetsApi(UZWebView webView) {
		super(webView);
	}

	public void jsmethod_login(final UZModuleContext moduleContext) {

        String id = moduleContext.optString("id");
        String domain = moduleContext.optString("domain");
        String password = moduleContext.optString("password");

        Macnets.getInstance().login(moduleContext.getContext(),id,domain,password, MacAddressUtils.getMac(moduleContext.getContext()),
            new Macnets.OnMacnetsLoginListener() {
                @Override
                public void success() {
                    try {
                        JSONObject data = new JSONObject();
                        data.put("code",200);
                        data.put("message", "登录成功");
                        // Both outcomes are delivered through success, with code telling them
                        // apart, so the script side must check code rather than wait for an error
                        // callback.
                        moduleContext.success(data,true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void connecting() {
                    // connecting is only logged; nothing reaches the script while the task polls.
                    Log.e("LoginActivity","连接中");
                }

                @Override
                public void error(String msg) {
                    try {
                        JSONObject data = new JSONObject();
                        data.put("code",201);
                        data.put("message", msg);
                        moduleContext.success(data,true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        );


	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK
                && requestCode == ACTIVITY_REQUEST_CODE_A) {
			String result = data.getStringExtra("result");

            // The callback is cleared only after the result parses, so a malformed JSON string
            // leaves it set.
            if (result != null && mJsCallback != null) // 返回值处理可以根据模块的接口文档自定义状态码规范
            {
                try {
                    JSONObject ret = new JSONObject(result);
                    mJsCallback.success(ret, true);
                    mJsCallback = null;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

		}
	}

	@Override
	protected void onClean() {
		if (mJsCallback != null) {
			mJsCallback = null;
		}
	}
}
