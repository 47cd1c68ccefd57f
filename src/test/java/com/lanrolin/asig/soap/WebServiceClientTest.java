/*
 * Drives the web-service client accesses through ProtocolManagerTest.call, with Jetty started once
 * by startWebApp so every test can reach the gateway's own WSDL. In mode one a client method is
 * picked by parameter shape, such as one string, or one string and two ints. In mode two a URL and
 * named parameters are passed. Further tests cover the wsClient2 timeout, a client class chosen
 * per request, the local proxy, forwarding accesses and a missing base configuration. Replies are
 * XML text, and assertHas checks them for fragments such as retunCode and ROW elements.
 */
package com.lanrolin.asig.soap;

import static com.lanrolin.asig.main.AsigServiceDbTest.assertHas;
import static com.lanrolin.asig.main.ProtocolManagerTest.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanrolin.asig.WebAppServer;
import com.lanrolin.asig.common.CommonFun;
import com.lanrolin.asig.main.ProtocolManager;
import com.lanrolin.asig.main.ProtocolParam;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web-service client accesses, each calling the gateway's own AsigService served by Jetty.
 */
public class WebServiceClientTest {
	/**
	 * A complete request document for the sample access; forwardsGiveTheDirectReply swaps its
	 * access code to compare replies across hops.
	 */
	static final String SAMPLE = "<root><accessCode>sample</accessCode><functionCode>AnyFunction1</functionCode><paramDoc><text>ws</text></paramDoc></root>";
	/**
	 * The assertions below expect ids 1 to 5 from this query, in order, so paging results depend
	 * on those rows.
	 */
	static final String QUERY = "select ID from ASIG_DEMO order by ID";

	@BeforeClass
	public static void startWebApp() throws Exception {
		WebAppServer.start();
	}


	/**
	 * Passes text through CommonFun.XMLCharTransfer so a whole XML document can sit inside another
	 * element as its text.
	 */
	private static String x(String text) {
		return CommonFun.XMLCharTransfer(text);
	}

	/** Mode 2: executeSql(sqlId, params), two string parameters. */
	private static String byUrl(String accessCode, String address) {
		// The param set is itself XML, so it is escaped with x before going into the value of the
		// second parameter.
		String params = "<paramset><param name=\"min\" type=\"12\" tag=\"0\" value=\"400\"/></paramset>";
		// The url contentDoc carries the address and, for the SOAP client, service and port names;
		// sqlId 10001 names the statement executeSql runs.
		return call(accessCode, "CallFunction", "<function>executeSql</function><url><contentDoc>" + address + "</contentDoc></url>"
				+ "<parameterSet><contentDoc><parameter><name>sqlId</name><type>String</type><value>10001</value></parameter>"
				+ "<parameter><name>param</name><type>String</type><value>" + x(params) + "</value></parameter></contentDoc></parameterSet>");
	}

	@Test
	public void modeOneCallsByShape() {
		// One string parameter: SAMPLE, escaped, goes to the remote call function, and retunCode 0
		// with optResult 1 come back from the gateway's own reply.
		String reply = call("wsClient", "callFunFor1StringParam", "<function>call</function><StringParameter1>" + x(SAMPLE) + "</StringParameter1>");
		assertHas(reply, "<retunCode>0</retunCode>", "<optResult>1</optResult>");
		// The two ints act as page size and page number: size 2, page 3 of five rows holds only ID
		// 5.
		reply = call("wsClient", "callFunFor1String2IntParam", "<function>executeQueryEx</function><StringParameter1>" + QUERY
				+ "</StringParameter1><IntParameter1>2</IntParameter1><IntParameter2>3</IntParameter2>");
		assertHas(reply, "<ROW ID=\"5\"/></ROWDATA>");
	}

	@Test
	public void modeTwoPlainAndWsdlDrivenWithTwoParameters() {
		assertHas(byUrl("wsClient", "<address>" + WebAppServer.WSDL + "</address>"),
				"ROWCOUNT = \"2\"", "<ROW ID=\"4\"", "<ROW ID=\"5\"");
		// The WSDL-driven wsSoapClient, given service and port names, must return the same rows as
		// the plain client.
		assertHas(byUrl("wsSoapClient", "<address>" + WebAppServer.WSDL + "</address><serviceName>AsigServiceService</serviceName>"
				+ "<portName>AsigService</portName>"), "ROWCOUNT = \"2\"", "<ROW ID=\"5\"");
	}

	/** The timeout is in seconds. */
	@Test
	public void proxy2AppliesItsTimeout() {
		// sleep(2) holds the query about two seconds, so a 20-second timeout lets it finish while
		// a 1-second one ends it with -107.
		String slow = "<function>executeQuery</function><StringParameter1>select sleep(2) as S from dual</StringParameter1>";
		assertHas(call("wsClient2", "callFunFor1StringParam", slow + "<timeout>20</timeout>"), "<retunCode>0</retunCode>", "S=\"0\"");
		assertHas(call("wsClient2", "callFunFor1StringParam", slow + "<timeout>1</timeout>"), "<retunCode>-107</retunCode>", "timed out");
		// Sets the timeout back to 30 seconds so later calls do not keep the 1-second value.
		call("wsClient2", "callFunFor1StringParam", "<function>call</function><timeout>30</timeout>");
	}

	/** Answers every one-string call itself, to show which client class a request chose. */
	public static class TaggingClient extends WebServiceClient {
		/**
		 * Returns the parameter with a prefix and calls no service, so the reply proves this class
		 * handled the request.
		 */
		public String callFunFor1StringParam(String aFunName, String aParam) {
			return "tagged:" + aParam;
		}
	}

	@Test
	public void aRequestedClientClassIsUsed() {
		try {
			// The class is named by Class.getName, the binary name with $ for a nested class.
			assertHas(call("wsClient", "callFunFor1StringParam", "<function>call</function><StringParameter1>x</StringParameter1>"
					+ "<webServiceClientClass>" + TaggingClient.class.getName() + "</webServiceClientClass>"), "<optResult>tagged:x</optResult>");
		} finally {
			// An empty class name sets the access back to its usual client for the other tests.
			call("wsClient", "callFunFor1StringParam", "<function>call</function><webServiceClientClass></webServiceClientClass>");
		}
	}

	@Test
	public void webServiceClient2IsInitiatedWithServiceAndPort() {
		// Two strings and two ints against statement 10010: page size 2, page 3 leaves only row 5,
		// here under column R_ID.
		assertHas(call("wsSoapClient", "callFunFor2String2IntParam", "<function>executeSqlEx</function><StringParameter1>10010</StringParameter1>"
				+ "<StringParameter2></StringParameter2><IntParameter1>2</IntParameter1><IntParameter2>3</IntParameter2>"),
				"<retunCode>0</retunCode>", "<ROW R_ID=\"5\"");
	}

	@Test
	public void soapClientFromWsCallerFollowsTheWsdl() {
		// Calls the WSDL directly with string arguments; size 2, page 1 gives ids 1 and 2, found
		// in the first value of the reply map.
		Map reply = (Map) new SoapClientFromWsCaller(WebAppServer.WSDL, "AsigServiceService", "AsigService")
				.call("executeQueryEx", new String[] { QUERY, "2", "1" });
		assertHas(reply.values().iterator().next().toString(), "<ROW ID=\"1\"/><ROW ID=\"2\"/></ROWDATA>");
	}

	@Test
	public void localProxyCallsAsigServiceMethods() {
		// wsLocal calls AsigService methods in process; asigAccessCode main names the access they
		// run under.
		assertHas(call("wsLocal", "callFunFor1StringParam", "<asigAccessCode>main</asigAccessCode><function>executeQuery</function>"
				+ "<StringParameter1>" + QUERY + "</StringParameter1>"), "<retunCode>0</retunCode>", "<ROW ID=\"1\"/>");
		// Size 2, page 2 gives rows 3 and 4 and nothing after them.
		assertHas(call("wsLocal", "callFunFor1String2IntParam", "<function>executeQueryEx</function><StringParameter1>" + QUERY
				+ "</StringParameter1><IntParameter1>2</IntParameter1><IntParameter2>2</IntParameter2>"),
				"<retunCode>0</retunCode>", "<ROW ID=\"3\"/><ROW ID=\"4\"/></ROWDATA>");
	}

	@Test
	public void forwardsGiveTheDirectReply() {
		// toWsSample and toEjbSample forward to sample; the web-service hop reply is compared with
		// carriage returns removed from the direct one.
		String direct = ProtocolManager.call(SAMPLE);
		assertEquals(direct.replace("\r", ""), ProtocolManager.call(SAMPLE.replace(">sample<", ">toWsSample<")));
		assertEquals(direct, ProtocolManager.call(SAMPLE.replace(">sample<", ">toEjbSample<")));
	}

	@Test
	public void missingBaseConfigGives103() {
		// noBaseConfig has no base configuration, so each proxy kind answers -103; msg is reused,
		// so the second check reads what proxy2 wrote.
		ProtocolParam param = new ProtocolParam();
		param.setAccessCode("noBaseConfig");
		Map msg = new HashMap();
		msg.put("functionCode", new StringBuffer("callFunFor1StringParam"));
		msg.put("paramDoc", new HashMap());
		WebServiceClientProxy proxy = new WebServiceClientProxy();
		proxy.init(param);
		proxy.call(msg);
		assertEquals("-103", ((Map) msg.get("resultDoc")).get("retunCode").toString());
		WebServiceClientProxy2 proxy2 = new WebServiceClientProxy2();
		proxy2.init(param);
		proxy2.call(msg);
		assertEquals("-103", ((Map) msg.get("resultDoc")).get("retunCode").toString());
		assertTrue(msg.get("errorMessage").toString().length() > 0);
	}
}
