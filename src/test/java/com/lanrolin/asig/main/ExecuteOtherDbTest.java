/*
 * Sends SERVICE documents with DATASOURCE nodes to AsigService.executeXML and checks each TYPE:
 * paged query, multi-SQL batch, update, procedure and stored SQL id. It also checks that
 * RtsGZIP-encoded commands and results decode to the plain reply, and that a flow code chooses the
 * access.
 */
package com.lanrolin.asig.main;

import static com.lanrolin.asig.main.AsigServiceDbTest.assertHas;
import static org.junit.Assert.assertEquals;

import com.lanrolin.ccatstep.common.RtsGZIP;

import org.junit.Test;

/**
 * AsigService.executeXML with DATASOURCE commands (ExecuteOther.executeDbXML).
 */
public class ExecuteOtherDbTest {
	/**
	 * PAGESIZE 2 and NOWPAGE 2 on the five demo rows select IDs 3 and 4.
	 */
	static final String QUERY = "<SERVICE><DATASOURCE TYPE=\"SqlQuery\" PAGESIZE=\"2\" NOWPAGE=\"2\">"
			+ "<SQL NAME=\"q\" CONTENT=\"select ID from ASIG_DEMO order by ID\"/></DATASOURCE></SERVICE>";

	@Test
	public void eachDatasourceType() {
		AsigService service = new AsigService();
		assertHas(service.executeXML(QUERY), "<EXPAND TOTALROWS=\"5\" />", "<ROW ID=\"3\"/><ROW ID=\"4\"/></ROWDATA>");
		// several SQL nodes run as one batch, each giving its RESULTSET
		assertHas(service.executeXML("<SERVICE><DATASOURCE TYPE=\"SqlQuery\"><SQL NAME=\"a\" CONTENT=\"select ID from ASIG_DEMO\"/>"
				+ "<SQL NAME=\"b\" CONTENT=\"select NAME from ASIG_DEMO where ID = 1\"/></DATASOURCE></SERVICE>"),
				"<EXPAND TOTALROWS=\"5\" NAME = \"a\" />", "<RESULTSET NAME = \"a\" ROWCOUNT = \"5\" >", "<RESULTSET NAME = \"b\" ROWCOUNT = \"1\" >");
		// This update is not undone; it leaves row 4 with NAME Zhao.
		assertHas(service.executeXML("<SERVICE><DATASOURCE TYPE=\"SqlUpdate\"><SQL NAME=\"u\" CONTENT=\"update ASIG_DEMO set NAME = 'Zhao' where ID = 4\"/></DATASOURCE></SERVICE>"),
				"<EXPAND TOTALROWS = \"1\"  />");
		// Inside PROC, TYPE 0 marks the input i_ID and TYPE 1 marks the two outputs.
		assertHas(service.executeXML("<SERVICE><DATASOURCE TYPE=\"Procedure\"><PROC NAME=\"P_ASIG_DEMO\">"
				+ "<P NAME=\"i_ID\" VTYPE=\"12\" TYPE=\"0\" VALUE=\"1\"/><P NAME=\"o_NAME\" VTYPE=\"12\" TYPE=\"1\" VALUE=\"\"/>"
				+ "<P NAME=\"o_TOTAL\" VTYPE=\"12\" TYPE=\"1\" VALUE=\"\"/></PROC></DATASOURCE></SERVICE>"), "<OUTPUT NAME=\"o_NAME\" VALUE=\"张三\"/>");
		// Stored SQL 10001 with min 500 leaves only row 5.
		assertHas(service.executeXML("<SERVICE><DATASOURCE TYPE=\"SqlId\"><SQL NAME=\"s\" CONTENT=\"10001\">"
				+ "<P NAME=\"min\" TYPE=\"12\" TAG=\"0\" VALUE=\"500\"/></SQL></DATASOURCE></SERVICE>"), "ROWCOUNT = \"1\"", "<ROW ID=\"5\"");
	}

	@Test
	public void encodedCommandAndResult() {
		String plain = new AsigService().executeXML(QUERY);
		// The command is wrapped in EncodeCmd; its reply comes back encoded and must decode to the
		// plain reply.
		String encoded = new AsigService().executeXML("<EncodeCmd>" + RtsGZIP.encode(QUERY) + "</EncodeCmd>");
		assertEquals(plain, RtsGZIP.decode(encoded));
		// An EncodeResult element inside SERVICE makes the reply come back encoded even though the
		// command was plain.
		String result = new AsigService().executeXML(QUERY.replace("<SERVICE>", "<SERVICE><EncodeResult>true</EncodeResult>"));
		assertEquals(plain, RtsGZIP.decode(result));
	}

	@Test
	public void flowCodeSelectsTheAccess() {
		// The constructor argument is the flow code; demoDb reaches the demo rows.
		assertHas(new AsigService("demoDb").executeXML(QUERY), "<ROW ID=\"3\"/><ROW ID=\"4\"/>");
		// An encoded command still runs on the flow code it was given: an unknown one is refused.
		String reply = RtsGZIP.decode(ExecuteOther.executeXML("<EncodeCmd>" + RtsGZIP.encode(QUERY) + "</EncodeCmd>", "nosuch"));
		// The message for -104 is looked up through AsigConstant.getErrorDec rather than written
		// out.
		assertHas(reply, "<ERROR MESSAGE=\"" + com.lanrolin.asig.common.AsigConstant.getErrorDec(-104) + "\"/>");
	}
}
