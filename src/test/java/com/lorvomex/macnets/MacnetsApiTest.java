/*
 * Drives MacnetsApi's JS login through MacnetsExample.login and checks the exact JSON that the JS
 * callback gets. The right password and MAC give code 200 with the success message, and a wrong
 * password gives code 201 with the LoginStatus message. The tests also check that lifecycle calls
 * run without error when no JS call is waiting. The tunnel is stopped after each test.
 */
package com.lorvomex.macnets;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.uzmap.pkg.uzcore.UZWebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MacnetsApiTest {

    /**
     * With the demo account this MAC leads to code 200; MacnetsTest uses it too.
     */
    static final String MAC = "02:1a:2b:3c:4d:5e";

    @After
    public void stopTunnel() {
        Macnets.getInstance().stop();
    }

    @Test
    public void jsLoginAnswers200ForTheAccountWithItsMac() throws Exception {
        JSONObject ret = MacnetsExample.login(new JSONObject("{\"id\":\"demo\",\"domain\":\"tunnel.example\",\"password\":\"demo123\"}"), MAC);
        assertEquals("{\"code\":200,\"message\":\"登录成功\"}", ret.toString());
    }

    @Test
    public void jsLoginAnswers201WithTheLoginStatusMessage() throws Exception {
        JSONObject ret = MacnetsExample.login(new JSONObject("{\"id\":\"demo\",\"domain\":\"tunnel.example\",\"password\":\"wrong\"}"), MAC);
        assertEquals("{\"code\":201,\"message\":\"登录错误（密码错误）\"}", ret.toString());
    }

    @Test
    public void lifecycleCallsRelayNothingWithoutAPendingCallback() {
        MacnetsApi api = new MacnetsApi(new UZWebView());
        api.onActivityResult(MacnetsApi.ACTIVITY_REQUEST_CODE_A, Activity.RESULT_OK, new Intent().putExtra("result", "{}"));
        // The test passes if neither call throws.
        api.onClean();
    }
}
