package com.lanrolin.asig.socket;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class ShortSocketTest {

	@Test
	public void sendsAndReadsOneReply() throws Exception {
		final ServerSocket server = new ServerSocket(0);
		Thread echo = new Thread() {
			public void run() {
				try {
					Socket s = Peer.accept(server, 5000);
					Peer.write(s, "echo:" + Peer.read(s, "hi"));
					Peer.closed(s);
					s.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		echo.start();
		assertEquals("echo:hi", new ShortSocket("127.0.0.1", server.getLocalPort()).executeOpt("hi"));
		echo.join(5000);
		server.close();
	}
}
