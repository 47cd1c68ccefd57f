/*
 * Drives the shipped tcpServer access on 9301 by call: a peer logs in with LOGIN/WELCOME and
 * answers PING with PONG. It is then addressed by its client name to receive, send, group send and
 * close. Other tests stop and start the server, reload its configuration before a stop, and build
 * a SocketSvr on 9305 by hand.
 */
package com.lanrolin.asig.socket;

import static com.lanrolin.asig.main.AsigServiceDbTest.assertHas;
import static com.lanrolin.asig.main.ProtocolManagerTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanrolin.asig.WebAppServer;
import com.lanrolin.asig.main.ProtocolManager;
import com.lanrolin.asig.main.ProtocolParam;

import java.net.ConnectException;
import java.net.Socket;

import org.junit.Test;

/**
 * The shipped tcpServer access: registration LOGIN/WELCOME, heartbeat PING/PONG.
 */
public class SocketSvrTest {

	/**
	 * The client name the server keys sessions by: the address and the peer's local port, which is
	 * the server's remote port for that session.
	 */
	private static String name(Socket s) {
		return "127.0.0.1[" + s.getLocalPort() + "]";
	}

	private static Socket login() throws Exception {
		Socket s = Peer.connect(9301);
		Peer.write(s, "LOGIN");
		assertEquals("WELCOME", Peer.read(s, "WELCOME"));
		return s;
	}

	@Test
	public void serverSessionsByCall() throws Exception {
		WebAppServer.start();
		Socket s = login();
		Peer.write(s, "PING");
		assertEquals("PONG", Peer.read(s, "PONG"));
		String name = name(s);
		// The state page lists each session's name in a table cell.
		assertTrue(SocketSvrManager.getInstance().getSocketSvrStateTxt("tcpServer").contains("<td>" + name + "</td>"));

		Peer.write(s, "order-1#");
		// order-1# is 8 bytes, all returned once the # end string arrives.
		assertHas(call("tcpServer", "receiveDataFromConn", "<clientName>" + name + "</clientName><endStr>#</endStr><waitMillSecs>3000</waitMillSecs>"),
				"<returnCode>8</returnCode>", "<response>order-1#</response>");
		// returnCode 7 is the length of reply-1.
		assertHas(call("tcpServer", "sendToConn", "<clientName>" + name + "</clientName><data>reply-1</data>"), "<returnCode>7</returnCode>");
		assertEquals("reply-1", Peer.read(s, "reply-1"));
		call("tcpServer", "setGroupForConn", "<clientName>" + name + "</clientName><group>g1</group>");
		call("tcpServer", "sendToConnGroup", "<group>g1</group><data>to-g1</data>");
		assertEquals("to-g1", Peer.read(s, "to-g1"));
		assertHas(call("tcpServer", "closeConn", "<clientName>" + name + "</clientName>"), "<returnCode>0</returnCode>");
		assertTrue(Peer.closed(s));
		// After closeConn the name no longer resolves, so a send answers -1.
		assertHas(call("tcpServer", "sendToConn", "<clientName>" + name + "</clientName><data>x</data>"), "<returnCode>-1</returnCode>");
	}

	@Test
	public void stoppedServerServesAgainAfterStart() throws Exception {
		WebAppServer.start();
		assertHas(call("tcpServer", "stop", ""), "<returnCode>0</returnCode>");
		assertHas(call("tcpServer", "start", ""), "<returnCode>0</returnCode>");
		Socket s = login();
		Peer.write(s, "after#");
		assertHas(call("tcpServer", "receiveDataFromConn", "<clientName>" + name(s) + "</clientName><endStr>#</endStr><waitMillSecs>3000</waitMillSecs>"),
				"<response>after#</response>");
		s.close();
	}

	@Test
	public void aReloadedServerIsTheOneThatStops() throws Exception {
		WebAppServer.start();
		// Reloading first means stop must reach the server the reload created; afterwards a
		// connect must be refused.
		SocketSvrManager.getInstance().reLoadCfg();
		login().close();
		assertHas(call("tcpServer", "stop", ""), "<returnCode>0</returnCode>");
		try {
			Peer.connect(9301).close();
			fail("still listening after stop");
		} catch (ConnectException expected) {
		} finally {
			// Starts the server again so later tests find it listening.
			call("tcpServer", "start", "");
		}
	}

	@Test
	public void aSessionWithNoRegisterTextIsConnectedOnAccept() throws Exception {
		SocketSvr svr = new SocketSvr();
		svr.setBaseParam((ProtocolParam) ProtocolManager.getInstance().getProtocolArry().get("tcpServer"));
		svr.setConnectClassName(SocketConnectionSession.class.getName());
		svr.setSvrIP("127.0.0.1");
		svr.setPort(9305);
		// No register string is set, only the OK text, so the session counts as connected as soon
		// as it is accepted.
		svr.setRegisterOkString("WELCOME");
		svr.beginListen();
		Socket s = Peer.connect(9305);
		try {
			// sendToConn stays negative until the accepted session is known; this retries for up
			// to three seconds.
			for (int i = 0; i < 30 && svr.sendToConn("hi".getBytes(), name(s)) < 0; i++)
				Thread.sleep(100);
			assertEquals("hi", Peer.read(s, "hi"));
		} finally {
			s.close();
			svr.closeSocketSvr();
		}
	}
}
