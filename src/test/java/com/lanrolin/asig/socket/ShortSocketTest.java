/*
 * Runs ShortSocket.executeOpt against a one-shot peer thread on a free port: the client sends one
 * request and returns what the peer writes before closing. One test checks that GBK text comes
 * back intact, the other that a 3000-character reply is read in full.
 */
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
					// the peer echoes the GBK bytes it received, one char per byte
					String got = Peer.read(s, new String("查询 42".getBytes("GBK"), "ISO-8859-1"));
					// Writing back in ISO-8859-1 restores the raw GBK bytes, so the client must
					// decode them as GBK for the assertion to hold.
					s.getOutputStream().write(("echo:" + got).getBytes("ISO-8859-1"));
					// Blocks until the client closes its side before closing this one.
					Peer.closed(s);
					s.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		echo.start();
		assertEquals("echo:查询 42", new ShortSocket("127.0.0.1", server.getLocalPort()).executeOpt("查询 42"));
		echo.join(5000);
		server.close();
	}

	@Test
	public void aLongReplyIsReadWhole() throws Exception {
		final ServerSocket server = new ServerSocket(0);
		final StringBuffer reply = new StringBuffer();
		// 3000 letters cycling a to z, well beyond a single small read.
		for (int i = 0; i < 3000; i++)
			reply.append((char) ('a' + i % 26));
		Thread peer = new Thread() {
			public void run() {
				try {
					Socket s = Peer.accept(server, 5000);
					Peer.read(s, "q");
					Peer.write(s, reply.toString());
					Peer.closed(s);
					s.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		peer.start();
		assertEquals(reply.toString(), new ShortSocket("127.0.0.1", server.getLocalPort()).executeOpt("q"));
		peer.join(5000);
		server.close();
	}
}
