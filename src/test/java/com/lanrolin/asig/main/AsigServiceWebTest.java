package com.lanrolin.asig.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanrolin.asig.WebAppServer;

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
		String reply = new AsigServiceClient(WebAppServer.WSDL, "", "").call(xml);
		assertTrue(reply, reply.contains("<returnCode>0</returnCode>"));
		// SOAP carries the reply as XML text, where line ends become \n
		assertEquals(ProtocolManager.call(xml).replace("\r", ""), reply);
	}
}
