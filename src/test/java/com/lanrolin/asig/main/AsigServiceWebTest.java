/*
 * Starts the shared web application once per class, then compares a SOAP call made through
 * AsigServiceClient with the same request handled in-process. A second test runs its own Jetty
 * server with SetCharacterEncodingFilter in front of a servlet that always throws, and checks that
 * the client sees HTTP 500.
 */
package com.lanrolin.asig.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanrolin.asig.WebAppServer;
import com.lanrolin.ccatsida.common.system.SetCharacterEncodingFilter;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.BeforeClass;
import org.junit.Test;

public class AsigServiceWebTest {

	@BeforeClass
	public static void startWebApp() throws Exception {
		WebAppServer.start();
	}

	@Test
	public void callOverSoapGivesTheLocalReply() {
		String xml = ProtocolManagerTest.request("sample", "AnyFunction1", "<text>hi</text>");
		// The client is built with an empty principal and empty credentials.
		String reply = new AsigServiceClient(WebAppServer.WSDL, "", "").call(xml);
		assertTrue(reply, reply.contains("<returnCode>0</returnCode>"));
		// SOAP carries the reply as XML text, where line ends become \n
		assertEquals(ProtocolManager.call(xml).replace("\r", ""), reply);
	}

	@Test
	public void anErrorBehindTheEncodingFilterReachesTheClient() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from the connector below.
		Server server = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		// The filter is configured with GBK and applies to every request path.
		context.addFilter(SetCharacterEncodingFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST)).setInitParameter("encoding", "GBK");
		context.addServlet(new ServletHolder(new HttpServlet() {
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
				throw new ServletException("down");
			}
		}), "/*");
		server.setHandler(context);
		server.start();
		try {
			int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
			assertEquals(500, ((HttpURLConnection) new URL("http://localhost:" + port + "/x").openConnection()).getResponseCode());
		} finally {
			// Stopped in finally so that a failed assertion does not leave the server bound.
			server.stop();
		}
	}
}
