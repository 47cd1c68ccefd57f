/*
 * Drives the business and dbBusiness accesses through the shared ProtocolManagerTest.call helper
 * and checks fragments of each reply with assertHas.
 */
package com.lanrolin.asig.business;

import static com.lanrolin.asig.main.AsigServiceDbTest.assertHas;
import static com.lanrolin.asig.main.ProtocolManagerTest.call;


import org.junit.Test;

public class CallBusinessTest {


	@Test
	public void pivotAndParamMapSplitTheListParameter() {
		// args "C42,x" reaches SimplePublishBo as commandId=C42 and note=x, which it echoes
		assertHas(call("business", "seeSimpleTemplate", "<cmd>template</cmd><args>C42,x</args>"),
				"<returnCode>0</returnCode>", "<o000005_commandId>C42</o000005_commandId>", "<RESULTSET NAME = \"rsw2\"");
		// a missing entry takes its default
		assertHas(call("business", "seeSimpleTemplate", "<cmd>template</cmd><args></args>"),
				"<o000005_commandId>10010</o000005_commandId>");
	}

	@Test
	public void callDbOrBusinessReturnsServiceXml() {
		// Expects the reply to wrap a SERVICE document in CDATA. That document carries paging info
		// with 5 total rows, numbered rows, and a named output.
		assertHas(call("dbBusiness", "seeTemplate", "<commandId>10010</commandId>"),
				"<returnCode>0</returnCode>", "<sqlResult><![CDATA[", "<SERVICE><",
				"<EXPAND TOTALROWS=\"5\" NAME = \"id70105\" />", "<ROW R_ID=\"1\" ID=\"1\"",
				"<OUTPUT NAME=\"o000000_name\" VALUE=\"execSql(10010)\"/>");
	}
}
