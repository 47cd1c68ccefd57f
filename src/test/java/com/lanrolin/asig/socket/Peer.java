package com.lanrolin.asig.socket;


import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The remote side of the TCP tests: plain blocking sockets.
 */
class Peer {

	static Socket connect(int port) throws IOException {
		Socket s = new Socket("127.0.0.1", port);
		s.setSoTimeout(5000);
		return s;
	}

	static Socket accept(ServerSocket server, int millis) throws IOException {
		server.setSoTimeout(millis);
		Socket s = server.accept();
		s.setSoTimeout(5000);
		return s;
	}

	static void write(Socket s, String text) throws IOException {
		s.getOutputStream().write(text.getBytes());
		s.getOutputStream().flush();
	}

	/** Reads until the text read so far ends with the expected text. */
	static String read(Socket s, String expected) throws IOException {
		StringBuffer sb = new StringBuffer();
		InputStream in = s.getInputStream();
		while (!sb.toString().endsWith(expected)) {
			int c = in.read();
			if (c < 0) {
				break;
			}
			sb.append((char) c);
		}
		return sb.toString();
	}

	/** True when the other side closed the connection. */
	static boolean closed(Socket s) throws IOException {
		return s.getInputStream().read() < 0;
	}
}
