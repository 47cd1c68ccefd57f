package com.lanrolin.asig.socket;

import static com.lanrolin.asig.main.AsigServiceDbTest.assertHas;
import static com.lanrolin.asig.main.ProtocolManagerTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lanrolin.asig.WebAppServer;
import com.lanrolin.asig.main.ProtocolManagerTest;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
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
		ServerSocket server = new ServerSocket(9302);
		ExecutorService pool = Executors.newSingleThreadExecutor();
		try {
			Socket s = Peer.accept(server, 10000);
			assertHas(call("tcpClient", "send", "<data>hello</data>"), "<returnCode>5</returnCode>");
			assertEquals("hello", Peer.read(s, "hello"));

			Peer.write(s, "abc#tail");
			assertHas(call("tcpClient", "receive", "<endStr>#</endStr><waitMillSecs>3000</waitMillSecs>"),
					"<returnCode>8</returnCode>", "<response>abc#tail</response>");

			// waitLen 12 over three pieces: the receive ends only when all 12 have come
			Future reply = pool.submit(new Callable() {
				public Object call() {
					return ProtocolManagerTest.call("tcpClient", "receive", "<waitLen>12</waitLen><waitMillSecs>5000</waitMillSecs>");
				}
			});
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
}
