/*
 * Runs the module's JS login under Robolectric, with its inputs taken from system properties.
 * login() sets the shadow Wi-Fi MAC and calls MacnetsApi.jsmethod_login through a UZModuleContext
 * whose callback stores the JSON answer. It then idles the main looper until that answer arrives.
 * On code 200, run() asks the tunnel's web service through pgHttpApi for its version and domain,
 * and it ends by stopping Macnets. The other tests reuse login() and idleMainLooperUntil().
 */
package com.lorvomex.macnets;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.briletor.android.tunnel.pgHttpApi;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Does the app engine's part for the JS call api.require('macnets').login({id, domain, password}, callback),
 * with the JS params and the device's MAC from the command line (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class MacnetsExample {

    @Test
    public void run() throws Exception {
        // The params property must hold a JSON object, or the JSONObject constructor throws; a
        // missing property falls back to {} or to no MAC.
        JSONObject ret = login(new JSONObject(System.getProperty("params", "{}")), System.getProperty("mac", ""));
        System.out.println(ret);
        // getInt throws if the answer has no code; only a 200 answer goes on to query the web
        // service.
        if (ret.getInt("code") == 200) {
            pgHttpApi api = new pgHttpApi();
            pgHttpApi.ResVersionGet version = new pgHttpApi.ResVersionGet();
            pgHttpApi.ResDomainGet domain = new pgHttpApi.ResDomainGet();
            // Both calls fill their result objects in place, and their return codes are not
            // checked, so after a failed call the printed fields keep their earlier values.
            api.VersionGet(version);
            api.DomainGet(domain);
            System.out.println("version: " + version.sVersion + ", domain: " + domain.sDomain);
        }
        // This stop is reached only if nothing above throws.
        Macnets.getInstance().stop();
    }

    /**
     * Sets the device's Wi-Fi MAC, calls jsmethod_login as the engine does and returns the JSON that
     * the JS callback gets.
     */
    public static JSONObject login(JSONObject params, String mac) {
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setMacAddress(mac);
        // The shadow WifiManager now returns this WifiInfo as its connection info, which is where
        // MacAddressUtils.getMac reads the MAC.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        // The value stays null until success() hands the answer to this callback, and the wait
        // below polls for exactly that.
        AtomicReference<JSONObject> jsRet = new AtomicReference<>();
        new MacnetsApi(new UZWebView()).jsmethod_login(new UZModuleContext(params, app, jsRet::set));
        // If no answer comes within the wait, null is returned.
        idleMainLooperUntil(() -> jsRet.get() != null);
        return jsRet.get();
    }

    /**
     * Runs the main looper, where the login's and pgHttpApi's answers come, until done (15 s at most).
     */
    public static void idleMainLooperUntil(BooleanSupplier done) {
        // 300 rounds of 50 ms cap the wait at about 15 s. The condition is tested before each
        // sleep, so a condition that already holds returns at once without idling.
        for (int i = 0; !done.getAsBoolean() && i < 300; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait at once, and done may still be false.
                return;
            }
            // Runs the tasks queued on the main looper, so answers posted there reach their
            // callbacks between sleeps.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
