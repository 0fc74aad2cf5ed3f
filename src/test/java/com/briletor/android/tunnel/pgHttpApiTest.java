/*
 * Exercises pgHttpApi against the tunnel engine's local web service. A tunnel is started through
 * PgTunnel before each test and stopped after it, so every test talks to a newly started engine.
 * The tests check that set values come back, and that connections are added, found by peer, type
 * and listen address or by client address, and then deleted. They also check that a server request
 * echoes its data and that a server push reaches the notify callback through the main looper.
 */
package com.briletor.android.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorvomex.macnets.MacnetsExample;
import com.lorvomex.macnets.PgTunnel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class pgHttpApiTest
{
    private final pgHttpApi m_api = new pgHttpApi();

    @Before
    public void StartTunnel()
    {
        // The tests call the web service without waiting for the login to finish.
        PgTunnel.getInstance().startTunnel(RuntimeEnvironment.getApplication(), "demo", "tunnel.example", "demo123", "02:1a:2b:3c:4d:5e");
    }

    @After
    public void StopTunnel()
    {
        // Stopping here ends the engine and its web service, so no test talks to an earlier test's
        // engine.
        PgTunnel.getInstance().stop();
    }

    @Test
    public void SetAndGetRoundTrip()
    {
        pgHttpApi.ResCommentGet resComment = new pgHttpApi.ResCommentGet();
        assertEquals(pgHttpApi.PG_ERR_Normal, m_api.CommentSet("first"));
        assertEquals(pgHttpApi.PG_ERR_Normal, m_api.CommentGet(resComment));
        assertEquals("first", resComment.sComment);
        // TunnelSet's second argument also replaces the comment, as the next CommentGet shows;
        // resComment is reused and overwritten.
        assertEquals(pgHttpApi.PG_ERR_Normal, m_api.TunnelSet("code2", "second"));
        m_api.CommentGet(resComment);
        assertEquals("second", resComment.sComment);

        pgHttpApi.ResDomainGet resDomain = new pgHttpApi.ResDomainGet();
        assertEquals(pgHttpApi.PG_ERR_Normal, m_api.DomainSet("code1"));
        assertEquals(pgHttpApi.PG_ERR_Normal, m_api.DomainGet(resDomain));
        // The domain read back is the one the tunnel started with, not the value given to
        // DomainSet.
        assertEquals("tunnel.example", resDomain.sDomain);
    }

    @Test
    public void ConnectionAddedFoundAndDeleted()
    {
        pgHttpApi.ResConnectAdd resAdd = new pgHttpApi.ResConnectAdd();
        // CONNECT_TYPE_Butt is rejected as a bad parameter and nothing is added, so the next add
        // is the first.
        assertEquals(pgHttpApi.PG_ERR_BadParam, m_api.ConnectAdd("s1", "peer1", pgHttpApi.CONNECT_TYPE_Butt, false, "10.1.1.1:80", "", resAdd));
        assertEquals(pgHttpApi.PG_ERR_Normal, m_api.ConnectAdd("s1", "peer1", pgHttpApi.CONNECT_TYPE_Tcp, true, "10.1.1.1:80", "", resAdd));
        assertTrue(resAdd.sClientAddr.startsWith("127.0.0.1:"));
        // A second add with the same peer, type and listen address is refused as already existing.
        assertEquals(pgHttpApi.PG_ERR_Exist, m_api.ConnectAdd("s1", "peer1", pgHttpApi.CONNECT_TYPE_Tcp, true, "10.1.1.1:80", "", resAdd));

        pgHttpApi.ResConnectQuery resQuery = new pgHttpApi.ResConnectQuery();
        // The query finds the connection by peer, type and listen address and gives back the
        // client address chosen above.
        assertEquals(pgHttpApi.PG_ERR_Normal, m_api.ConnectQuery("peer1", pgHttpApi.CONNECT_TYPE_Tcp, "10.1.1.1:80", resQuery));
        assertEquals(resAdd.sClientAddr, resQuery.sClientAddr);
        pgHttpApi.ResConnectLocalQuery resLocal = new pgHttpApi.ResConnectLocalQuery();
        // The local query goes the other way, from client address to connection; encrypt reads
        // true because the connection was added with true.
        assertEquals(pgHttpApi.PG_ERR_Normal, m_api.ConnectLocalQuery(resAdd.sClientAddr, resLocal));
        assertEquals("peer1", resLocal.sPeerID);
        assertTrue(resLocal.bEncrypt);
        pgHttpApi.ResPeerInfoGet resPeer = new pgHttpApi.ResPeerInfoGet();
        assertEquals(pgHttpApi.PG_ERR_Normal, m_api.PeerInfoGet("peer1", resPeer));
        // The peer's local address is the connection's client address.
        assertEquals(resAdd.sClientAddr, resPeer.sAddrLocal);

        assertEquals(pgHttpApi.PG_ERR_Normal, m_api.ConnectDelete("s1", "peer1", pgHttpApi.CONNECT_TYPE_Tcp, true, "10.1.1.1:80", resAdd.sClientAddr));
        // After the delete, neither the query nor a local delete by client address finds the
        // connection.
        assertEquals(pgHttpApi.PG_ERR_NoExist, m_api.ConnectQuery("peer1", pgHttpApi.CONNECT_TYPE_Tcp, "10.1.1.1:80", resQuery));
        assertEquals(pgHttpApi.PG_ERR_NoExist, m_api.ConnectLocalDelete("s1", resAdd.sClientAddr));
    }

    @Test
    public void ServerRequestAnswersWithItsData()
    {
        pgHttpApi.ResServerRequest res = new pgHttpApi.ResServerRequest();
        assertEquals(pgHttpApi.PG_ERR_Normal, m_api.ServerRequest("{\"op\":1}", res));
        // The request's data comes back unchanged.
        assertEquals("{\"op\":1}", res.sData);
    }

    @Test
    public void PushedNotificationReachesOnNotify()
    {
        // A CopyOnWriteArrayList lets the test thread read safely what the notify callback adds
        // from other threads.
        List<String> listNotify = new CopyOnWriteArrayList<>();
        assertTrue(m_api.ServerNotifyEnable(listNotify::add));
        // True here depends on the engine that @Before started still running.
        assertTrue(pgTunnelEngine.ServerPush("hello"));
        // Waits up to about 15 s for the notification to be delivered on the main looper.
        MacnetsExample.idleMainLooperUntil(() -> !listNotify.isEmpty());
        m_api.ServerNotifyDisable();
        // Exactly one notification arrived, carrying the pushed data unchanged.
        assertEquals(List.of("hello"), listNotify);
    }
}
