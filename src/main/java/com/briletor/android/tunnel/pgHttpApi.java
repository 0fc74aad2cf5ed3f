/*
 * Turns an HTTP control service into blocking calls that return PG_ERR_* codes. Each request
 * method builds a GET query or a POST body. HttpRequest runs it on a RequestThread and joins it.
 * The method then checks that the reply begins with "<command>:" and parses the JSON after it into
 * a code and a Res* holder. ServerNotifyEnable starts NotifyThread, which repeatedly requests
 * /pushget and posts each reply to a Handler on the enabling thread, where "data" goes to
 * NotifyCallback; ServerNotifyDisable stops it. Host and timeout are shared by all requests.
 */
package com.briletor.android.tunnel;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class pgHttpApi
{
    // Define callback interface for pushget.
    public interface NotifyCallback
    {
        /**
         * Called on the thread whose Looper the Handler was bound to in ServerNotifyEnable, with
         * the "data" string of a pushget reply whose result was 0.
         */
        void OnNotify(String sData);
    }

    ///////////////////////////////////////////////////////////////////////////
    private int m_iTimeout = 2000;
    private String m_sHost = "127.0.0.1:17881";

    /**
     * Set by ServerNotifyEnable and cleared by ServerNotifyDisable; the Handler tests it before
     * parsing, so pushget replies still queued after disabling are dropped.
     */
    private NotifyCallback m_notifyCallback = null;
    /**
     * Bound to the Looper of the thread that called ServerNotifyEnable; the notify thread posts
     * each raw pushget reply to it, so callbacks run there and not on the network thread.
     */
    private Handler m_handlerNotify = null;
    /**
     * The pushget connection currently open, shared with ServerNotifyDisable, which disconnects it
     * to break a read that may otherwise wait up to an hour; volatile so each thread sees the
     * other's writes.
     */
    private volatile HttpURLConnection m_urlCnntNotify = null;
    private Thread m_threadNotify = null;
    /**
     * Written by ServerNotifyDisable and read by the notify loop on each pass and once more after
     * connecting; volatile so the loop sees the change without locking.
     */
    private volatile boolean m_bThreadExit = false;

    /**
     * Runs the enclosing instance's pushget loop on its own thread until the exit flag is set.
     */
    class NotifyThread extends Thread
    {
        @Override
        public void run()
        {
            NotifyThreadProc();
        }
    }

    // Thread which performs one http request.
    class RequestThread extends Thread
    {
        private String m_sMethod = "";
        private String m_sHost = "";
        private String m_sURI = "";
        private String m_sBody = "";
        private int m_iTimeout = 0;

        /**
         * Written by run and read by the caller only after join, which orders the writes before
         * the reads, so these need no volatile.
         */
        private String m_sRespText = "";
        private boolean m_bSuccess = false;

        /**
         * Only stores the parameters; nothing is sent until start, and iTimeout serves as both
         * connect and read timeout.
         */
        public RequestThread(String sMethod, String sHost, String sURI, String sBody, int iTimeout)
        {
            m_sMethod = sMethod;
            m_sHost = sHost;
            m_sURI = sURI;
            m_sBody = sBody;
            m_iTimeout = iTimeout;
            m_bSuccess = false;
        }

        @Override
        public void run()
        {
            // Declared outside the try so the finally block can release whatever was opened when
            // an exception stops the normal path midway.
            BufferedReader inBuf = null;
            HttpURLConnection urlConnection = null;

            try
            {
                // Create connection.
                URL url = new URL("http://" + m_sHost + "/" + m_sURI);
                // openConnection does not yet contact the server; the connection is made by
                // getOutputStream or getInputStream, so the timeouts and method set below still
                // apply.
                urlConnection = (HttpURLConnection) url.openConnection();

                // Set the timeout for connect and read.
                urlConnection.setConnectTimeout(m_iTimeout);
                urlConnection.setReadTimeout(m_iTimeout);

                // Set request method and disable caches.
                urlConnection.setRequestMethod(m_sMethod);
                urlConnection.setUseCaches(false);

                // For POST method, output body content.
                if (m_sMethod.equals("POST"))
                {
                    // setDoOutput has to come before getOutputStream; the body is encoded with
                    // String.getBytes, that is, the platform default charset.
                    urlConnection.setDoOutput(true);
                    urlConnection.getOutputStream().write(m_sBody.getBytes());
                }

                // Read response.
                inBuf = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                // getInputStream above throws on connect failure, timeout and HTTP error status,
                // so those go to the catch with m_bSuccess false. readLine drops line terminators,
                // so a reply "a\nb" is kept as "ab".
                StringBuffer strBuffer = new StringBuffer();
                String sTemp;
                while (true)
                {
                    sTemp = inBuf.readLine();
                    if (sTemp == null) break;
                    strBuffer.append(sTemp);
                }
                // Closed and nulled on success so the finally block does not release them a second
                // time.
                inBuf.close();
                inBuf = null;

                urlConnection.disconnect();
                urlConnection = null;

                // Reached only after the whole body was read; any exception earlier keeps
                // m_bSuccess false so GetRespText returns null.
                m_sRespText = strBuffer.toString();
                m_bSuccess = true;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                m_bSuccess = false;
            }
            finally
            {
                try
                {
                    if (inBuf != null) inBuf.close();
                    if (urlConnection != null) urlConnection.disconnect();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        public String GetRespText()
        {
            // Null means failure of any kind; an empty string means the server answered with an
            // empty body.
            return m_bSuccess ? m_sRespText : null;
        }
    }

    // TunnelType definition.
    public static final int TUNNEL_TYPE_Unknown         = 0x0000;
    /**
     * Not referenced inside this class; ResPeerInfoGet.iType is filled with the server's "type"
     * number unchanged.
     */
    public static final int TUNNEL_TYPE_PublicIP        = 0x0004;
    public static final int TUNNEL_TYPE_FullConeNAT     = 0x0005;
    public static final int TUNNEL_TYPE_HostRestrictNAT = 0x0006;
    public static final int TUNNEL_TYPE_PortRestrictNAT = 0x0007;
    public static final int TUNNEL_TYPE_SymmetricNAT    = 0x0008;
    public static final int TUNNEL_TYPE_Private         = 0x000c;
    public static final int TUNNEL_TYPE_NATLoop         = 0x000d;
    public static final int TUNNEL_TYPE_TCPForward      = 0x0010;
    public static final int TUNNEL_TYPE_HTTPForward     = 0x0011;
    public static final int TUNNEL_TYPE_PeerForward     = 0x0018;
    public static final int TUNNEL_TYPE_Offline         = 0xffff;

    // 连接类型
    public static final int CONNECT_TYPE_Tcp         =   0x0000;
    public static final int CONNECT_TYPE_HttpProxy   =   0x0001;
    public static final int CONNECT_TYPE_HttpForward =   0x0002;
    /**
     * An upper bound, not a type: ConnectAdd, ConnectDelete and ConnectQuery reject any iType of 3
     * or more with PG_ERR_BadParam before sending anything.
     */
    public static final int CONNECT_TYPE_Butt        =   0x0003;

    // 错误码
    public static final int PG_ERR_Normal        =   0x0000;
    public static final int PG_ERR_System        =   0x0001;
    public static final int PG_ERR_BadParam        =   0x0002;
    public static final int PG_ERR_BadClass        =   0x0003;
    public static final int PG_ERR_BadMethod    =   0x0004;
    public static final int PG_ERR_BadObject    =   0x0005;
    public static final int PG_ERR_BadStatus    =   0x0006;
    public static final int PG_ERR_BadFile        =   0x0007;
    public static final int PG_ERR_BadUser        =   0x0008;
    public static final int PG_ERR_BadPass        =   0x0009;
    public static final int PG_ERR_NoLogin      =   0x000a;
    public static final int PG_ERR_Network        =   0x000b;
    public static final int PG_ERR_Timeout        =   0x000c;
    public static final int PG_ERR_Reject       =   0x000d;
    public static final int PG_ERR_Busy        =   0x000e;
    public static final int PG_ERR_Opened        =   0x000f;
    public static final int PG_ERR_Closed        =   0x0010;
    public static final int PG_ERR_Exist        =   0x0011;
    public static final int PG_ERR_NoExist        =   0x0012;
    public static final int PG_ERR_NoSpace        =   0x0013;
    public static final int PG_ERR_BadType        =   0x0014;
    public static final int PG_ERR_CheckErr        =    0x0015;
    public static final int PG_ERR_BadServer    =    0x0016;
    public static final int PG_ERR_BadDomain    =    0x0017;
    public static final int PG_ERR_NoData       =    0x0018;
    public static final int PG_ERR_Unknown      =    0x00ff;

    ///////////////////////////////////////////////////////////////////////////
    public static class ResDomainGet
    {
        /**
         * Written by DomainGet only when the reply parses and holds "domain"; otherwise the
         * caller's instance is left as it was.
         */
        public String sDomain = "";
    }
    ///////////////////////////////////////////////////////////////////////////
    public static class ResCommentGet
    {
        public String sComment = "";
    }
    ///////////////////////////////////////////////////////////////////////////
    public static class ResVersionGet
    {
        public String sVersion = "";
    }
    ///////////////////////////////////////////////////////////////////////////
    public static class ResPeerInfoGet
    {
        /**
         * Fields are set in order when result is 0; if a later key is missing, the earlier fields
         * keep their new values while the method returns PG_ERR_BadParam.
         */
        public String sPeerID = "";
        public int iType = 0;
        public String sAddrLocal = "";
        public String sAddrRemote = "";
        public String sTunnelLocal = "";
        public String sTunnelRemote = "";
        public String sPrivRemote = "";
    }
    ///////////////////////////////////////////////////////////////////////////
    public static class ResConnectAdd
    {
        public String sClientAddr = "";
    }
    ///////////////////////////////////////////////////////////////////////////
    public static class ResConnectQuery
    {
        public String sClientAddr = "";
    }
    ///////////////////////////////////////////////////////////////////////////
    public static class ResConnectLocalQuery
    {
        public String sPeerID = "";
        public int iType = 0;
        public boolean bEncrypt = false;
        public String sListenAddr = "";
        public String sClientAddr = "";
    }
    ///////////////////////////////////////////////////////////////////////////
    public static class ResServerRequest
    {
        public String sData = "";
    }

    // Set web service host address.
    public void SetHttpHost(String sHost)
    {
        // An empty string keeps the current host; a null argument throws NullPointerException from
        // equals.
        if (!sHost.equals("")) m_sHost = sHost;
    }

    // Set timeout for http request.
    public void SetTimeout(int iTimeout)
    {
        // Zero and negative values are ignored, so a timeout of 0, which HttpURLConnection treats
        // as no limit, cannot be set here; SetTimeout(0) leaves 2000.
        if (iTimeout > 0) m_iTimeout = iTimeout;
    }

    // Send domainset request.
    public int DomainSet(String sPassCode)
    {
        int iErr = PG_ERR_Normal;

        String sMethod = "GET";
        // The passcode is appended as given, so characters such as & or space must already be in
        // the form a query string needs.
        String sURI = "domainset?passcode=" + sPassCode;

        String sBody = "";
        String sRespText = HttpRequest(sMethod, m_sHost, sURI, sBody, m_iTimeout);
        // Null covers every transport failure: invalid method, connect or read timeout, network
        // error or an HTTP error status, all mapped to PG_ERR_System.
        if (sRespText == null)
        {
            iErr = PG_ERR_System;
        }
        else
        {
            String sResp = "domainset:";
            // The reply must begin with the command name and a colon; "domainset:{\"result\":0}"
            // passes, and its JSON is taken from index 10, the prefix length.
            if (sRespText.indexOf(sResp) != 0)
            {
                iErr = PG_ERR_BadParam;
            }
            else
            {
                try
                {
                    JSONObject jsonObj = new JSONObject(sRespText.substring(sResp.length()));
                    // The server's result number becomes the return value unchanged; a missing
                    // "result" key or malformed JSON throws and turns into PG_ERR_BadParam.
                    iErr = jsonObj.getInt("result");
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                    iErr = PG_ERR_BadParam;
                }
            }
        }
        return iErr;
    }

    // Send domainget request.
    public int DomainGet(ResDomainGet res)
    {
        int iErr = PG_ERR_Normal;

        String sMethod = "GET";
        String sURI = "domainget";

        String sBody = "";
        String sRespText = HttpRequest(sMethod, m_sHost, sURI, sBody, m_iTimeout);
        if (sRespText == null)
        {
            iErr = PG_ERR_System;
        }
        else
        {
            String sResp = "domainget:";
            if (sRespText.indexOf(sResp) != 0)
            {
                iErr = PG_ERR_BadParam;
            }
            else
            {
                try
                {
                    JSONObject jsonObj = new JSONObject(sRespText.substring(sResp.length()));
                    // No "result" key is read here; a reply carrying "domain" counts as success,
                    // and one without it gives PG_ERR_BadParam with res untouched.
                    res.sDomain = jsonObj.getString("domain");
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                    iErr = PG_ERR_BadParam;
                }
            }
        }
        return iErr;
    }

    // Send commentset request.
    public int CommentSet(String sComment)
    {
        int iErr = PG_ERR_Normal;

        String sMethod = "GET";
        String sURI = "commentset?comment=" + sComment;

        String sBody = "";
        String sRespText = HttpRequest(sMethod, m_sHost, sURI, sBody, m_iTimeout);
        if (sRespText == null)
        {
            iErr = PG_ERR_System;
        }
        else
        {
            String sResp = "commentset:";
            if (sRespText.indexOf(sResp) != 0)
            {
                iErr = PG_ERR_BadParam;
            }
            else
            {
                try
                {
                    JSONObject jsonObj = new JSONObject(sRespText.substring(sResp.length()));
                    iErr = jsonObj.getInt("result");
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                    iErr = PG_ERR_BadParam;
                }
            }
        }
        return iErr;
    }

    // Send commentget request.
    public int CommentGet(ResCommentGet res)
    {
        int iErr = PG_ERR_Normal;

        String sMethod = "GET";
        String sURI = "commentget";

        String sBody = "";
        String sRespText = HttpRequest(sMethod, m_sHost, sURI, sBody, m_iTimeout);
        if (sRespText == null)
        {
            iErr = PG_ERR_System;
        }
        else
        {
            String sResp = "commentget:";
            if (sRespText.indexOf(sResp) != 0)
            {
                iErr = PG_ERR_BadParam;
            }
            else
            {
                try
                {
                    JSONObject jsonObj = new JSONObject(sRespText.substring(sResp.length()));
                    // As in DomainGet, success depends only on the "comment" key being present.
                    res.sComment = jsonObj.getString("comment");
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                    iErr = PG_ERR_BadParam;
                }
            }
        }
        return iErr;
    }

    // Send tunnelset request.
    public int TunnelSet(String sPassCode, String sComment)
    {
        int iErr = PG_ERR_Normal;

        String sMethod = "GET";
        // Both values are joined as given, so sComment must not hold an unescaped & or #, which
        // would end its value early.
        String sURI = "tunnelset?passcode=" + sPassCode + "&comment=" + sComment;

        String sBody = "";
        String sRespText = HttpRequest(sMethod, m_sHost, sURI, sBody, m_iTimeout);
        if (sRespText == null)
        {
            iErr = PG_ERR_System;
        }
        else
        {
            String sResp = "tunnelset:";
            if (sRespText.indexOf(sResp) != 0)
            {
                iErr = PG_ERR_BadParam;
            }
            else
            {
                try
                {
                    JSONObject jsonObj = new JSONObject(sRespText.substring(sResp.length()));
                    iErr = jsonObj.getInt("result");
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                    iErr = PG_ERR_BadParam;
                }
            }
        }
        return iErr;
    }

    // Send versionget request.
    public int VersionGet(ResVersionGet res)
    {
        int iErr = PG_ERR_Normal;

        String sMethod = "GET";
        String sURI = "versionget";

        String sBody = "";
        String sRespText = HttpRequest(sMethod, m_sHost, sURI, sBody, m_iTimeout);
        if (sRespText == null)
        {
            iErr = PG_ERR_System;
        }
        else
        {
            String sResp = "versionget:";
            if (sRespText.indexOf(sResp) != 0)
            {
                iErr = PG_ERR_BadParam;
            }
            else
            {
                try
                {
                    JSONObject jsonObj = new JSONObject(sRespText.substring(sResp.length()));
                    // Success depends only on the "version" key being present; no result code is
                    // read.
                    res.sVersion = jsonObj.getString("version");
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                    iErr = PG_ERR_BadParam;
                }
            }
        }
        return iErr;
    }

    // Send peerinfoget request.
    public int PeerInfoGet(String sPeerID, ResPeerInfoGet res)
    {
        int iErr = PG_ERR_Normal;

        String sMethod = "GET";
        String sURI = "peerinfoget?peerid=" + sPeerID;

        String sBody = "";
        String sRespText = HttpRequest(sMethod, m_sHost, sURI, sBody, m_iTimeout);
        if (sRespText == null)
        {
            iErr = PG_ERR_System;
        }
        else
        {
            String sResp = "peerinfoget:";
            if (sRespText.indexOf(sResp) != 0)
            {
                iErr = PG_ERR_BadParam;
            }
            else
            {
                try
                {
                    JSONObject jsonObj = new JSONObject(sRespText.substring(sResp.length()));
                    int iResult = jsonObj.getInt("result");
                    // Only result 0 fills res; any other result is returned as the error code and
                    // res keeps its previous contents.
                    if (iResult == 0)
                    {
                        res.sPeerID = jsonObj.getString("peerid");
                        res.iType = jsonObj.getInt("type");
                        res.sAddrLocal = jsonObj.getString("addrlocal");
                        res.sAddrRemote = jsonObj.getString("addrremote");
                        res.sTunnelLocal = jsonObj.getString("tunnellocal");
                        res.sTunnelRemote = jsonObj.getString("tunnelremote");
                        res.sPrivRemote = jsonObj.getString("privremote");
                        iErr = PG_ERR_Normal;
                    }
                    else
                    {
                        iErr = iResult;
                    }
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                    iErr = PG_ERR_BadParam;
                }
            }
        }
        return iErr;
    }

    // Send cnntadd request.
    public int ConnectAdd(String sSession, String sPeerID, int iType, boolean bEncrypt, String sListenAddr, String sClientAddr, ResConnectAdd res)
    {
        int iErr = PG_ERR_Normal;

        // Checked before any request: iType 3 (CONNECT_TYPE_Butt) returns PG_ERR_BadParam without
        // contacting the server.
        if (iType >= CONNECT_TYPE_Butt) return PG_ERR_BadParam;

        String sMethod = "GET";
        // bEncrypt is sent as 1 or 0; all other parameters are concatenated as given.
        String sURI = "cnntadd?session=" + sSession +
                        "&peerid=" + sPeerID +
                        "&type=" + iType +
                        "&encrypt=" + (bEncrypt ? 1 : 0) +
                        "&listenaddr=" + sListenAddr +
                        "&clientaddr=" + sClientAddr;

        String sBody = "";
        String sRespText = HttpRequest(sMethod, m_sHost, sURI, sBody, m_iTimeout);
        if (sRespText == null)
        {
            iErr = PG_ERR_System;
        }
        else
        {
            String sResp = "cnntadd:";
            if (sRespText.indexOf(sResp) != 0)
            {
                iErr = PG_ERR_BadParam;
            }
            else
            {
                try
                {
                    JSONObject jsonObj = new JSONObject(sRespText.substring(sResp.length()));
                    int iResult = jsonObj.getInt("result");
                    if (iResult == 0)
                    {
                        // res.sClientAddr takes the "clientaddr" from the reply, not the
                        // sClientAddr argument.
                        res.sClientAddr = jsonObj.getString("clientaddr");
                        iErr = PG_ERR_Normal;
                    }
                    else
                    {
                        iErr = iResult;
                    }
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                    iErr = PG_ERR_BadParam;
                }
            }
        }
        return iErr;
    }

    // Send cnntdelete request.
    public int ConnectDelete(String sSession, String sPeerID, int iType, boolean bEncrypt, String sListenAddr, String sClientAddr)
    {
        int iErr = PG_ERR_Normal;

        // Same range check and parameter list as ConnectAdd; only the result number comes back.
        if (iType >= CONNECT_TYPE_Butt) return PG_ERR_BadParam;

        String sMethod = "GET";
        String sURI = "cnntdelete?session=" + sSession +
                        "&peerid=" + sPeerID +
                        "&type=" + iType +
                        "&encrypt=" + (bEncrypt ? 1 : 0) +
                        "&listenaddr=" + sListenAddr +
                        "&clientaddr=" + sClientAddr;

        String sBody = "";
        String sRespText = HttpRequest(sMethod, m_sHost, sURI, sBody, m_iTimeout);
        if (sRespText == null)
        {
            iErr = PG_ERR_System;
        }
        else
        {
            String sResp = "cnntdelete:";
            if (sRespText.indexOf(sResp) != 0)
            {
                iErr = PG_ERR_BadParam;
            }
            else
            {
                try
                {
                    JSONObject jsonObj = new JSONObject(sRespText.substring(sResp.length()));
                    iErr = jsonObj.getInt("result");
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                    iErr = PG_ERR_BadParam;
                }
            }
        }
        return iErr;
    }

    // Send cnntquery request.
    public int ConnectQuery(String sPeerID, int iType, String sListenAddr, ResConnectQuery res)
    {
        int iErr = PG_ERR_Normal;

        // Same iType bound as ConnectAdd; session and encrypt are not part of this query.
        if (iType >= CONNECT_TYPE_Butt) return PG_ERR_BadParam;

        String sMethod = "GET";
        String sURI = "cnntquery?peerid=" + sPeerID +
                        "&type=" + iType +
                        "&listenaddr=" + sListenAddr;

        String sBody = "";
        String sRespText = HttpRequest(sMethod, m_sHost, sURI, sBody, m_iTimeout);
        if (sRespText == null)
        {
            iErr = PG_ERR_System;
        }
        else
        {
            String sResp = "cnntquery:";
            if (sRespText.indexOf(sResp) != 0)
            {
                iErr = PG_ERR_BadParam;
            }
            else
            {
                try
                {
                    JSONObject jsonObj = new JSONObject(sRespText.substring(sResp.length()));
                    int iResult = jsonObj.getInt("result");
                    if (iResult == 0)
                    {
                        res.sClientAddr = jsonObj.getString("clientaddr");
                        iErr = PG_ERR_Normal;
                    }
                    else
                    {
                        iErr = iResult;
                    }
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                    iErr = PG_ERR_BadParam;
                }
            }
        }
        return iErr;
    }

    // Send cnntlcldelete request.
    public int ConnectLocalDelete(String sSession, String sClientAddr)
    {
        int iErr = PG_ERR_Normal;

        String sMethod = "GET";
        // No type check applies here; only session and client address are sent.
        String sURI = "cnntlcldelete?session=" + sSession +
                        "&clientaddr=" + sClientAddr;

        String sBody = "";
        String sRespText = HttpRequest(sMethod, m_sHost, sURI, sBody, m_iTimeout);
        if (sRespText == null)
        {
            iErr = PG_ERR_System;
        }
        else
        {
            String sResp = "cnntlcldelete:";
            if (sRespText.indexOf(sResp) != 0)
            {
                iErr = PG_ERR_BadParam;
            }
            else
            {
                try
                {
                    JSONObject jsonObj = new JSONObject(sRespText.substring(sResp.length()));
                    iErr = jsonObj.getInt("result");
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                    iErr = PG_ERR_BadParam;
                }
            }
        }
        return iErr;
    }

    // Send cnntlclquery request.
    public int ConnectLocalQuery(String sClientAddr, ResConnectLocalQuery res)
    {
        int iErr = PG_ERR_Normal;

        String sMethod = "GET";
        String sURI = "cnntlclquery?clientaddr=" + sClientAddr;

        String sBody = "";
        String sRespText = HttpRequest(sMethod, m_sHost, sURI, sBody, m_iTimeout);
        if (sRespText == null)
        {
            iErr = PG_ERR_System;
        }
        else
        {
            String sResp = "cnntlclquery:";
            if (sRespText.indexOf(sResp) != 0)
            {
                iErr = PG_ERR_BadParam;
            }
            else
            {
                try
                {
                    JSONObject jsonObj = new JSONObject(sRespText.substring(sResp.length()));
                    int iResult = jsonObj.getInt("result");
                    if (iResult == 0)
                    {
                        res.sPeerID = jsonObj.getString("peerid");
                        res.iType = jsonObj.getInt("type");
                        // Any nonzero "encrypt" number counts as true, so 2 gives true and 0 gives
                        // false.
                        res.bEncrypt = (jsonObj.getInt("encrypt") != 0);
                        res.sListenAddr = jsonObj.getString("listenaddr");
                        res.sClientAddr = jsonObj.getString("clientaddr");
                        iErr = PG_ERR_Normal;
                    }
                    else
                    {
                        iErr = iResult;
                    }
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                    iErr = PG_ERR_BadParam;
                }
            }
        }
        return iErr;
    }

    // Send userextend request.
    public int ServerRequest(String sData, ResServerRequest res)
    {
        int iErr = PG_ERR_Normal;

        // The only POST call: sData goes in the request body, not the URI, so it needs no
        // query-string form.
        String sMethod = "POST";
        String sURI = "userextend";

        String sBody = sData;
        String sRespText = HttpRequest(sMethod, m_sHost, sURI, sBody, m_iTimeout);
        if (sRespText == null)
        {
            iErr = PG_ERR_System;
        }
        else
        {
            String sResp = "userextend:";
            if (sRespText.indexOf(sResp) != 0)
            {
                iErr = PG_ERR_BadParam;
            }
            else
            {
                try
                {
                    JSONObject jsonObj = new JSONObject(sRespText.substring(sResp.length()));
                    int iResult = jsonObj.getInt("result");
                    if (iResult == 0)
                    {
                        res.sData = jsonObj.getString("data");
                        iErr = PG_ERR_Normal;
                    }
                    else
                    {
                        iErr = iResult;
                    }
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                    iErr = PG_ERR_BadParam;
                }
            }
        }
        return iErr;
    }

    // Enable server notify service.
    public boolean ServerNotifyEnable(NotifyCallback cb)
    {
        boolean bSuccess = false;

        try
        {
            m_notifyCallback = cb;

            // new Handler() binds to the calling thread's Looper and throws if that thread has
            // none; the catch below then returns false without starting the thread, though
            // m_notifyCallback is already set.
            m_handlerNotify = new Handler()
            {
                public void handleMessage(Message msg)
                {
                    // msg.obj is the raw reply body string posted by NotifyThreadProc.
                    Log.d("pgHttpApi", "handleMessage: Notify=" + msg.obj.toString());
                    if (m_notifyCallback != null)
                    {
                        String sRespText = msg.obj.toString();

                        // Parse pushget response, and callback to app if necessary.
                        String sResp = "pushget:";
                        // Replies without the "pushget:" prefix, with a nonzero result or with bad
                        // JSON are dropped without a callback;
                        // "pushget:{\"result\":0,\"data\":\"x\"}" delivers "x".
                        if (sRespText.indexOf(sResp) == 0)
                        {
                            try
                            {
                                JSONObject jsonObj = new JSONObject(sRespText.substring(sResp.length()));
                                int iErr = jsonObj.getInt("result");
                                if (iErr == PG_ERR_Normal)
                                {
                                    m_notifyCallback.OnNotify(jsonObj.getString("data"));
                                }
                            }
                            catch(Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            };

            // Reset before start so a loop started after an earlier ServerNotifyDisable does not
            // exit at once; the Handler and callback are assigned first, and Thread.start makes
            // those writes visible to the new thread.
            m_bThreadExit = false;
            m_threadNotify = new NotifyThread();
            m_threadNotify.start();
            bSuccess = true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return bSuccess;
    }

    // Disable server notify service.
    public void ServerNotifyDisable()
    {
        try
        {
            // Set before disconnecting so the loop, woken by the exception that the disconnect
            // causes in its blocked read, sees the flag and stops instead of polling again.
            m_bThreadExit = true;

            if (m_urlCnntNotify != null)
            {
                m_urlCnntNotify.disconnect();
                m_urlCnntNotify = null;
            }

            if (m_threadNotify != null)
            {
                // Blocks the caller until the loop ends; an InterruptedException here is caught
                // and leaves the thread, Handler and callback references set.
                m_threadNotify.join();
                m_threadNotify = null;
            }

            // Cleared after join, so the loop can no longer post through m_handlerNotify; messages
            // already queued still reach handleMessage, which finds the null callback and drops
            // them.
            m_handlerNotify = null;
            m_notifyCallback = null;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private String HttpRequest(String sMethod, String sHost, String sURI, String sBody, int iTimeout)
    {
        String sRespText = null;

        // Only GET and POST are accepted; anything else is logged and returns null, which callers
        // map to PG_ERR_System.
        if (!(sMethod.equals("GET") || sMethod.equals("POST")))
        {
            Log.d("pgHttpApi", "HttpRequest: Invalid HTTP method.");
        }
        else
        {
            try
            {
                // Running the request on its own thread lets callers use this from the main
                // thread, where Android refuses network I/O, but join still blocks the caller
                // until the request ends.
                RequestThread thread = new RequestThread(sMethod, sHost, sURI, sBody, iTimeout);
                thread.start();
                thread.join();
                // Null when the request failed in any way.
                sRespText = thread.GetRespText();
                if (sRespText != null) Log.d("pgHttpApi", "HttpRequest: resp=" + sRespText);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                sRespText = null;
            }
        }

        return sRespText;
    }

    private void NotifyThreadProc()
    {
        // Each pass makes one GET /pushget, waits for its full reply, posts it to the Handler and
        // then starts a new request.
        while (!m_bThreadExit)
        {
            BufferedReader inBuf = null;

            try
            {
                // Create connection.
                URL url = new URL("http://" + m_sHost + "/pushget");
                m_urlCnntNotify = (HttpURLConnection) url.openConnection();

                // Set the timeout for connect and read.
                m_urlCnntNotify.setConnectTimeout(3000);
                // Connect gives up after 3 s, but a read may wait up to an hour, so stopping
                // depends on ServerNotifyDisable disconnecting this connection rather than on the
                // timeout.
                m_urlCnntNotify.setReadTimeout(3600 * 1000);

                // Set request method and disable caches.
                m_urlCnntNotify.setRequestMethod("GET");
                m_urlCnntNotify.setUseCaches(false);

                // Connected before the exit flag is checked again, because ServerNotifyDisable may
                // have set it after the loop's check, and its disconnect has no effect on a
                // connection that is not yet made.
                m_urlCnntNotify.connect();
                // break still runs the finally block, which disconnects and clears
                // m_urlCnntNotify.
                if (m_bThreadExit) break;

                inBuf = new BufferedReader(new InputStreamReader(m_urlCnntNotify.getInputStream()));
                StringBuffer strBuffer = new StringBuffer();
                String sTemp;
                while (true) {
                    sTemp = inBuf.readLine();
                    if (sTemp == null) break;
                    strBuffer.append(sTemp);
                }
                inBuf.close();
                inBuf = null;

                m_urlCnntNotify.disconnect();
                m_urlCnntNotify = null;

                // The whole body goes out as one message, so handleMessage sees one complete
                // pushget reply per poll.
                Message msg = m_handlerNotify.obtainMessage();
                msg.obj = strBuffer.toString();
                m_handlerNotify.sendMessage(msg);
            }
            catch (Exception ex)
            {
                // Timeouts, the disconnect from ServerNotifyDisable and HTTP errors all land here;
                // the loop then tests the exit flag and, if it is still false, polls again at
                // once.
                ex.printStackTrace();
            }
            finally
            {
                try
                {
                    if (inBuf != null) inBuf.close();
                    if (m_urlCnntNotify != null)
                    {
                        m_urlCnntNotify.disconnect();
                        m_urlCnntNotify = null;
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    }
}
