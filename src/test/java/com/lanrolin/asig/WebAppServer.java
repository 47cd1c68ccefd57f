package com.lanrolin.asig;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Serves src/main/webapp with the built classes on the port the shipped config names, once per
 * test JVM.
 */
public class WebAppServer {
	public static final String WSDL = "http://localhost:9081/ccatsida/services/AsigService?wsdl";
	private static Server server;

	public static synchronized void start() throws Exception {
		if (server != null) {
			return;
		}
		server = new Server(9081);
		WebAppContext context = new WebAppContext("src/main/webapp", "/ccatsida");
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
	}
}
