/*
 * Holds the single tunnel engine of the process. startTunnel makes and starts an engine and keeps
 * it only if Start succeeds, getLoginStatusCode reads its status, and stop ends it and forgets it.
 * All three synchronize on the one instance, so none of them sees the field change partway
 * through.
 */
package com.lorvomex.macnets;

import android.content.Context;

import com.briletor.android.tunnel.pgTunnelEngine;

public class PgTunnel {

    private static final PgTunnel ourInstance = new PgTunnel();

    private pgTunnelEngine mEngine;

    public static PgTunnel getInstance() {
        return ourInstance;
    }

    private PgTunnel() {
    }

    /**
     * Starts the tunnel engine, which logs in with these and serves its web service while it runs.
     */
    public synchronized void startTunnel(Context context, String id, String domain, String password, String macAddress){
        pgTunnelEngine engine = new pgTunnelEngine();
        // On failure mEngine keeps its earlier value, so the status still comes from the old
        // engine, or is 255 if there was none.
        if (engine.Start(id, domain, password, macAddress)) {
            mEngine = engine;
        }
    }

    /**
     * @return the engine's login status (see {@link LoginStatus}), 255 while no tunnel runs
     */
    public synchronized int getLoginStatusCode(){
        if (mEngine == null) {
            return LoginStatus.PG_TUNNEL_STA_LOGIN_UNKNOWN.getCode();
        }
        return mEngine.GetLoginStatus();
    }

    public synchronized void stop(){
        if (mEngine != null) {
            mEngine.Stop();
            // Clearing the field makes a second stop do nothing and makes the status fall back to
            // 255.
            mEngine = null;
        }
    }
}
