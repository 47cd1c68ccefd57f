/*
 * Exercises the socket client side in three ways: the shipped tcpClient access driven by call once
 * the gateway is up, the client configuration lookup, and SocketConnectionSession used directly.
 * The first test accepts the client's own connection on 9302 and then sends and receives, first by
 * end string and then by length. It also drops the peer to see the client reconnect, and checks
 * that disConnect stops the retries. The other tests cover an access with no client (-103), the
 * 5000 default reconnect time, failed connects and logins, and finding a frame flag in the buffer.
 */
package com.lanrolin.asig.socket;

import static com.lanrolin.asig.main.AsigServiceDbTest.assertHas;
import static com.lanrolin.asig.main.ProtocolManagerTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanrolin.asig.WebAppServer;
import com.lanrolin.asig.main.ProtocolManagerTest;
import com.lanrolin.asig.main.ProtocolParam;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

/**
 * The shipped tcpClient access: it connects to 127.0.0.1:9302 on its own and keeps trying.
 */
public class SocketCliTest {

	@Test
	public void autoConnectingClientByCall() throws Exception {
		WebAppServer.start();
		// The tcpClient keeps retrying 9302, so it connects once this listener exists; the accept
		// waits up to ten seconds.
		ServerSocket server = new ServerSocket(9302);
		ExecutorService pool = Executors.newSingleThreadExecutor();
		try {
			Socket s = Peer.accept(server, 10000);
			// For send the returnCode is the byte count: hello is 5.
			assertHas(call("tcpClient", "send", "<data>hello</data>"), "<returnCode>5</returnCode>");
			assertEquals("hello", Peer.read(s, "hello"));

			Peer.write(s, "abc#tail");
			// With end string # the receive returns all 8 buffered bytes, including tail after the
			// #.
			assertHas(call("tcpClient", "receive", "<endStr>#</endStr><waitMillSecs>3000</waitMillSecs>"),
					"<returnCode>8</returnCode>", "<response>abc#tail</response>");

			// waitLen 12 over three pieces: the receive ends only when all 12 have come
			Future reply = pool.submit(new Callable() {
				public Object call() {
					return ProtocolManagerTest.call("tcpClient", "receive", "<waitLen>12</waitLen><waitMillSecs>5000</waitMillSecs>");
				}
			});
			// The sleeps spread 5, 5 and 2 bytes over about 1.4 seconds, within the 5000 ms wait,
			// so the receive can complete only after the third piece.
			Thread.sleep(300);
			Peer.write(s, "01234");
			Thread.sleep(700);
			Peer.write(s, "56789");
			Thread.sleep(700);
			Peer.write(s, "AB");
			assertHas((String) reply.get(), "<returnCode>12</returnCode>", "<response>0123456789AB</response>");

			// the peer drops the client; it comes back by itself
			s.close();
			s = Peer.accept(server, 10000);
			// disConnect must also stop the retries, so no new accept may arrive within six
			// seconds.
			assertHas(call("tcpClient", "disConnect", ""), "<returnCode>0</returnCode>");
			Peer.closed(s);
			try {
				Peer.accept(server, 6000);
				fail("reconnected after disConnect");
			} catch (SocketTimeoutException expected) {
			}
		} finally {
			pool.shutdown();
			server.close();
		}
	}

	@Test
	public void clientsMissingFromOrSilentInTheConfig() {
		// noClient has no client configured, so the send answers -103 in resultDoc.
		ProtocolParam param = new ProtocolParam();
		param.setAccessCode("noClient");
		SocketCliProxy proxy = new SocketCliProxy();
		proxy.init(param);
		Map paramDoc = new HashMap();
		paramDoc.put("data", "x");
		Map msg = new HashMap();
		msg.put("functionCode", new StringBuffer("send"));
		msg.put("paramDoc", paramDoc);
		proxy.call(msg);
		assertEquals("-103", ((Map) msg.get("resultDoc")).get("returnCode").toString());
		// tcpRelayTarget names no reConnectTime
		assertEquals(5000, ((SocketCli) SocketCliManager.getInstance().getSocketCliArry().get("tcpRelayTarget")).getReConnectTime());
	}

	@Test
	public void aConnectThatFailsIsNoLogin() throws Exception {
		SocketConnectionSession con = new SocketConnectionSession();
		// A name under the reserved .invalid domain never resolves, so connection returns -2 and
		// the state stays 0.
		con.setRemoteIp("no.such.host.invalid");
		con.setRemotePort(9302);
		assertEquals(-2, con.connection());
		assertEquals(0, con.getState());

		final ServerSocket server = new ServerSocket(0);
		Thread peer = new Thread() {
			public void run() {
				try {
					Socket s = Peer.accept(server, 5000);
					Peer.read(s, "LOGIN");
					Peer.write(s, "DENIED");
					Peer.closed(s);
					s.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		peer.start();
		con = new SocketConnectionSession();
		con.setRemoteIp("127.0.0.1");
		con.setRemotePort(server.getLocalPort());
		con.setRegisterString("LOGIN");
		con.setRegisterOkString("WELCOME");
		con.setRegisterFailString("DENIED");
		// The peer answers LOGIN with DENIED, so the result must differ from 2, the value a plain
		// connect returns below.
		assertTrue(con.connection() != 2);
		peer.join(5000);
		server.close();
	}

	/** Keeps what it receives in its buffer, as a framing session does. */
	static class KeepingSession extends SocketConnectionSession {
		/**
		 * dealMsg does nothing here, so received bytes stay in the buffer for the checks.
		 */
		protected synchronized int dealMsg() {
			return 0;
		}
	}

	@Test
	public void aFrameFlagIsFoundWhereverItLies() throws Exception {
		ServerSocket server = new ServerSocket(0);
		KeepingSession con = new KeepingSession();
		con.setRemoteIp("127.0.0.1");
		con.setRemotePort(server.getLocalPort());
		try {
			assertEquals(2, con.connection());
			Socket s = Peer.accept(server, 5000);
			Peer.write(s, "abc</MAP>def");
			// Polls up to three seconds until all 12 bytes are buffered.
			for (int i = 0; i < 30 && con.getLengthOfBuffer() < 12; i++)
				Thread.sleep(100);
			// </MAP> starts at index 3 and is 6 long, so the message ends at 9, just past the
			// flag.
			assertEquals(9, con.getEndPosForOneMsg("</MAP>"));
			con.clearBuffer();
			// the end flag as the last bytes received
			Peer.write(s, "xyz#");
			// After clearBuffer only xyz# is buffered; with end flag # and no length (-1) the
			// receive returns 4, the bytes up to and including the flag.
			assertEquals(4, con.receive(null, ByteBuffer.allocate(1).put((byte) '#'), -1, 3000).get("returnCode"));
			s.close();
		} finally {
			con.stop();
			server.close();
		}
	}
}
