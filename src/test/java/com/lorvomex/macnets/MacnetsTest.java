/*
 * Checks Macnets' Java login and its stop. The login test records the listener's events and waits
 * until something other than connecting follows, then expects connecting first and success last.
 * The stop test starts a tunnel directly and confirms that its web service answers. It then
 * expects Macnets.stop to bring the status back to 255 and to make the web service fail with
 * PG_ERR_System.
 */
package com.lorvomex.macnets;

import static org.junit.Assert.assertEquals;

import com.briletor.android.tunnel.pgHttpApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MacnetsTest {

    @Test
    public void javaLoginReportsConnectingBeforeSuccess() {
        List<String> events = new CopyOnWriteArrayList<>();
        Macnets.getInstance().login(RuntimeEnvironment.getApplication(), "demo", "tunnel.example", "demo123", MacnetsApiTest.MAC,
            new Macnets.OnMacnetsLoginListener() {
                @Override
                public void connecting() {
                    events.add("connecting");
                }

                @Override
                public void success() {
                    events.add("success");
                }

                @Override
                public void error(String message) {
                    events.add(message);
                }
            });
        // The wait ends once a second event arrives that is not connecting, so repeated connecting
        // events keep it going, for up to about 15 s.
        MacnetsExample.idleMainLooperUntil(() -> events.size() > 1 && !events.get(events.size() - 1).equals("connecting"));
        // Stopping before the asserts means a failed assert does not leave the tunnel running.
        Macnets.getInstance().stop();
        assertEquals("connecting", events.get(0));
        assertEquals("success", events.get(events.size() - 1));
    }

    @Test
    public void stopEndsTheTunnelAndItsWebService() {
        PgTunnel.getInstance().startTunnel(RuntimeEnvironment.getApplication(), "demo", "tunnel.example", "demo123", MacnetsApiTest.MAC);
        pgHttpApi api = new pgHttpApi();
        assertEquals(pgHttpApi.PG_ERR_Normal, api.VersionGet(new pgHttpApi.ResVersionGet()));
        Macnets.getInstance().stop();
        // 255 is what PgTunnel reports once it no longer holds an engine.
        assertEquals(255, PgTunnel.getInstance().getLoginStatusCode());
        assertEquals(pgHttpApi.PG_ERR_System, api.VersionGet(new pgHttpApi.ResVersionGet()));
    }
}
