/*
 * Starts the gateway and plays both ends of the tcpRelay: a client on 9303 and the target
 * listening on 9304. Bytes written on either side must arrive on the other, and a close on either
 * side must reach the other. Two seconds after the last close, no thread may still be inside
 * SocketConnectionProxy.onClose.
 */
package com.lanrolin.asig.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanrolin.asig.WebAppServer;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;

import org.junit.Test;

/**
 * The shipped tcpRelay server passes bytes through to the tcpRelayTarget client's peer, 127.0.0.1:9304.
 */
public class RelayTest {

	/**
	 * Scans every live thread's stack for a SocketConnectionProxy.onClose frame; true means a
	 * relay close is still running.
	 */
	private static boolean threadInRelayClose() {
		for (Iterator it = Thread.getAllStackTraces().values().iterator(); it.hasNext();) {
			StackTraceElement[] stack = (StackTraceElement[]) it.next();
			for (int i = 0; i < stack.length; i++) {
				if (stack[i].getClassName().equals(SocketConnectionProxy.class.getName()) && stack[i].getMethodName().equals("onClose")) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void relaysBothWaysAndClosesCleanly() throws Exception {
		WebAppServer.start();
		// Listens before the client connects, since the relay opens its far side to 9304 for each
		// accepted client.
		ServerSocket target = new ServerSocket(9304);
		try {
			Socket client = Peer.connect(9303);
			Socket far = Peer.accept(target, 10000);
			Peer.write(client, "up");
			assertEquals("up", Peer.read(far, "up"));
			Peer.write(far, "down");
			assertEquals("down", Peer.read(client, "down"));
			client.close();
			assertTrue(Peer.closed(far));

			client = Peer.connect(9303);
			far = Peer.accept(target, 10000);
			Peer.write(client, "again");
			assertEquals("again", Peer.read(far, "again"));
			far.close();
			assertTrue(Peer.closed(client));
			// Gives the relay time to finish both closes before the stacks are checked.
			Thread.sleep(2000);
			assertFalse("a relay close is stuck", threadInRelayClose());
		} finally {
			target.close();
		}
	}
}
