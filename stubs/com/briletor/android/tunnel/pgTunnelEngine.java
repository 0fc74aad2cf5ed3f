// Stand-in for the tunnel engine, a native library that logs into a remote tunnel server, and for
// that server: neither can be had here. Its login is answered from stubs/accounts.properties
// (id@domain=password mac), and while it runs it serves the engine's local web service that
// pgHttpApi calls, from state it keeps. It forwards no traffic.
package com.briletor.android.tunnel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Start binds an HTTP service to the loopback port and runs ServerLogin on a thread of its own,
 * which reads the accounts.properties resource and writes the resulting code into the volatile
 * login status. Every request goes through the synchronized Answer, so the connection map, comment
 * and push queue change under one lock. A waiting pushget releases that lock until ServerPush or
 * Stop calls notifyAll. Replies are the request name, a colon and the JSON, and an unknown path
 * gets a 404 with no body. cnntadd refuses a repeated peer, type and listen address or client
 * address, and takes a free loopback port when no client address is given.
 */
public class pgTunnelEngine
{
    private static final String VERSION = "1.0.0-stub";
    private static final int WEB_PORT = 17881;
    // The stand-in server's round trip; the login status reads 16 (requesting) meanwhile.
    private static final int LOGIN_DELAY_MS = 300;

    // The web service's port is one, so one engine runs at a time; ServerPush reaches it.
    private static pgTunnelEngine s_engineRunning = null;

    private volatile int m_iLoginStatus = 16;
    private String m_sDomain = "";
    private String m_sComment = "";
    // Connections by client address.
    private final Map<String, JSONObject> m_mapConnect = new LinkedHashMap<>();
    private final LinkedList<String> m_listPush = new LinkedList<>();
    private boolean m_bStopped = false;
    private HttpServer m_server = null;
    private ExecutorService m_executor = null;

    // Starts the web service, then logs in on a thread of its own.
    public boolean Start(String sUser, String sDomain, String sPass, String sMac)
    {
        try
        {
            m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), WEB_PORT), 0);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return false;
        }
        // A thread per request, so a waiting pushget holds up no other request.
        m_executor = Executors.newCachedThreadPool();
        m_server.setExecutor(m_executor);
        m_server.createContext("/", this::HandleRequest);
        m_server.start();
        m_sDomain = sDomain;
        new Thread(() -> m_iLoginStatus = ServerLogin(sUser, sDomain, sPass, sMac)).start();
        synchronized (pgTunnelEngine.class)
        {
            s_engineRunning = this;
        }
        return true;
    }

    public int GetLoginStatus()
    {
        return m_iLoginStatus;
    }

    // Stops the web service and ends a waiting pushget.
    public void Stop()
    {
        synchronized (pgTunnelEngine.class)
        {
            if (s_engineRunning == this) s_engineRunning = null;
        }
        synchronized (this)
        {
            m_bStopped = true;
            notifyAll();
        }
        m_server.stop(0);
        m_executor.shutdownNow();
    }

    // The stand-in server pushes data to the running engine's pushget; false when none runs.
    public static boolean ServerPush(String sData)
    {
        pgTunnelEngine engine;
        synchronized (pgTunnelEngine.class)
        {
            engine = s_engineRunning;
        }
        if (engine == null) return false;
        synchronized (engine)
        {
            engine.m_listPush.add(sData);
            engine.notifyAll();
        }
        return true;
    }

    // The stand-in server's answer to a login, as a LoginStatus code.
    private static int ServerLogin(String sUser, String sDomain, String sPass, String sMac)
    {
        Properties accounts = new Properties();
        try (InputStream inAccounts = pgTunnelEngine.class.getResourceAsStream("/accounts.properties"))
        {
            accounts.load(new InputStreamReader(inAccounts, StandardCharsets.UTF_8));
            Thread.sleep(LOGIN_DELAY_MS);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return 18;
        }
        boolean bDomain = false;
        for (String sKey : accounts.stringPropertyNames())
        {
            if (sKey.endsWith("@" + sDomain)) bDomain = true;
        }
        if (!bDomain) return 6;
        String sAccount = accounts.getProperty(sUser + "@" + sDomain);
        if (sUser.isEmpty() || sAccount == null) return 19;
        String[] asAccount = sAccount.trim().split("\\s+");
        if (!asAccount[0].equals(sPass)) return 20;
        if (asAccount.length < 2 || !asAccount[1].equalsIgnoreCase(sMac)) return 300;
        return 0;
    }

    private void HandleRequest(HttpExchange exchange)
    {
        try
        {
            URI uri = exchange.getRequestURI();
            String sRequest = uri.getPath().substring(1);
            Map<String, String> mapParam = new HashMap<>();
            if (uri.getQuery() != null)
            {
                for (String sPair : uri.getQuery().split("&"))
                {
                    int iPos = sPair.indexOf('=');
                    if (iPos > 0) mapParam.put(sPair.substring(0, iPos), sPair.substring(iPos + 1));
                }
            }
            String sBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject jsonResp = Answer(sRequest, mapParam, sBody);
            if (jsonResp == null)
            {
                exchange.sendResponseHeaders(404, -1);
            }
            else
            {
                byte[] byResp = (sRequest + ":" + jsonResp).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, byResp.length);
                exchange.getResponseBody().write(byResp);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            exchange.close();
        }
    }

    // The reply's JSON for a request, null for one that the service doesn't know.
    private synchronized JSONObject Answer(String sRequest, Map<String, String> mapParam, String sBody) throws Exception
    {
        JSONObject jsonResp = new JSONObject().put("result", pgHttpApi.PG_ERR_Normal);
        String sClientAddr = mapParam.getOrDefault("clientaddr", "");
        JSONObject jsonCnnt;
        switch (sRequest)
        {
            case "versionget":
                return jsonResp.put("version", VERSION);
            case "domainset":
                // No reply shows the passcode, so it isn't kept.
                return jsonResp;
            case "domainget":
                return jsonResp.put("domain", m_sDomain);
            case "tunnelset":
            case "commentset":
                m_sComment = mapParam.getOrDefault("comment", "");
                return jsonResp;
            case "commentget":
                return jsonResp.put("comment", m_sComment);
            case "cnntadd":
                if (sClientAddr.isEmpty()) sClientAddr = FreeLocalAddr();
                if (FindConnect(mapParam) != null || m_mapConnect.containsKey(sClientAddr))
                {
                    return jsonResp.put("result", pgHttpApi.PG_ERR_Exist);
                }
                jsonCnnt = new JSONObject()
                        .put("peerid", mapParam.getOrDefault("peerid", ""))
                        .put("type", Integer.parseInt(mapParam.getOrDefault("type", "0")))
                        .put("encrypt", Integer.parseInt(mapParam.getOrDefault("encrypt", "0")))
                        .put("listenaddr", mapParam.getOrDefault("listenaddr", ""))
                        .put("clientaddr", sClientAddr);
                m_mapConnect.put(sClientAddr, jsonCnnt);
                return jsonResp.put("clientaddr", sClientAddr);
            case "cnntquery":
                jsonCnnt = FindConnect(mapParam);
                if (jsonCnnt == null) return jsonResp.put("result", pgHttpApi.PG_ERR_NoExist);
                return jsonResp.put("clientaddr", jsonCnnt.getString("clientaddr"));
            case "cnntdelete":
                jsonCnnt = FindConnect(mapParam);
                if (jsonCnnt == null) return jsonResp.put("result", pgHttpApi.PG_ERR_NoExist);
                m_mapConnect.remove(jsonCnnt.getString("clientaddr"));
                return jsonResp;
            case "cnntlclquery":
                jsonCnnt = m_mapConnect.get(sClientAddr);
                if (jsonCnnt == null) return jsonResp.put("result", pgHttpApi.PG_ERR_NoExist);
                for (Iterator<String> itKey = jsonCnnt.keys(); itKey.hasNext(); )
                {
                    String sKey = itKey.next();
                    jsonResp.put(sKey, jsonCnnt.get(sKey));
                }
                return jsonResp;
            case "cnntlcldelete":
                if (m_mapConnect.remove(sClientAddr) == null) return jsonResp.put("result", pgHttpApi.PG_ERR_NoExist);
                return jsonResp;
            case "peerinfoget":
                for (JSONObject jsonPeer : m_mapConnect.values())
                {
                    if (jsonPeer.getString("peerid").equals(mapParam.get("peerid")))
                    {
                        // No tunnel is made, so its type is unknown and it has no tunnel addresses.
                        return jsonResp.put("peerid", jsonPeer.getString("peerid"))
                                .put("type", pgHttpApi.TUNNEL_TYPE_Unknown)
                                .put("addrlocal", jsonPeer.getString("clientaddr"))
                                .put("addrremote", jsonPeer.getString("listenaddr"))
                                .put("tunnellocal", "")
                                .put("tunnelremote", "")
                                .put("privremote", "");
                    }
                }
                return jsonResp.put("result", pgHttpApi.PG_ERR_NoExist);
            case "userextend":
                return jsonResp.put("data", sBody);
            case "pushget":
                // wait() lets the other requests in meanwhile.
                while (m_listPush.isEmpty() && !m_bStopped) wait();
                if (m_bStopped) return jsonResp.put("result", pgHttpApi.PG_ERR_Closed);
                return jsonResp.put("data", m_listPush.removeFirst());
            default:
                return null;
        }
    }

    // The connection with the peer, type and listen address that a request names.
    private JSONObject FindConnect(Map<String, String> mapParam)
    {
        for (JSONObject jsonCnnt : m_mapConnect.values())
        {
            if (jsonCnnt.optString("peerid").equals(mapParam.get("peerid"))
                    && jsonCnnt.optString("type").equals(mapParam.get("type"))
                    && jsonCnnt.optString("listenaddr").equals(mapParam.get("listenaddr")))
            {
                return jsonCnnt;
            }
        }
        return null;
    }

    private static String FreeLocalAddr() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            return "127.0.0.1:" + socket.getLocalPort();
        }
    }
}
