/*
 * Reads ASIG_CALLRECORD back through AsigService.executeQuery, using a CASE that maps a null
 * ENDTIME to open and anything else to ended. A traced call must leave one finished record. A
 * record inserted as unfinished must be called again once the web application is running.
 */
package com.lanrolin.asig.main;

import static com.lanrolin.asig.main.AsigServiceDbTest.assertHas;
import static org.junit.Assert.assertTrue;

import com.lanrolin.asig.WebAppServer;

import org.junit.Test;

/**
 * Call records (SQL ids 70001, 70002) and the AutoReCall timer (70003) of a started gateway.
 */
public class CallRecordTest {
	private final AsigService service = new AsigService();

	@Test
	public void tracedCallLeavesAFinishedRecord() {
		String reply = ProtocolManager.call("<root><accessCode>sampleTrace</accessCode><functionCode>AnyFunction1</functionCode>"
				+ "<paramDoc><StringBufferParameter>traced</StringBufferParameter></paramDoc></root>");
		assertHas(reply, "<returnCode>0</returnCode>");
		// Picks the newest record whose PARAMDOC contains the marker, so records from earlier runs
		// do not interfere.
		assertHas(service.executeQuery("select ACCESSCODE, FUNCTIONCODE, RETURNCODE, CALLCOUNT, "
				+ "case when ENDTIME is null then 'open' else 'ended' end as STATE from ASIG_CALLRECORD "
				+ "where CALLID = (select max(CALLID) from ASIG_CALLRECORD where PARAMDOC like '%traced%')"),
				"ACCESSCODE=\"sampleTrace\" FUNCTIONCODE=\"AnyFunction1\" RETURNCODE=\"0\" CALLCOUNT=\"1\" STATE=\"ended\"");
	}

	@Test
	public void startedGatewayReCallsAnUnfinishedCall() throws Exception {
		// Inserts an open record with no ENDTIME, last return code -5 and one attempt so far.
		service.executeUpdate("insert into ASIG_CALLRECORD (ACCESSCODE, FUNCTIONCODE, PARAMDOC, BEGINTIME, LASTRETURNCODE, "
				+ "LASTRETURNTIME, CALLCOUNT) values ('sample', 'AnyFunction1', '<text>again</text>', sysdate, -5, sysdate, 1)");
		String id = "(select max(CALLID) from ASIG_CALLRECORD where PARAMDOC = '<text>again</text>')";
		WebAppServer.start();
		String row = "";
		// Polls every 500 ms for up to 40 tries, about 20 seconds, and stops as soon as the record
		// reads ended.
		for (int i = 0; i < 40 && !row.contains("STATE=\"ended\""); i++) {
			Thread.sleep(500);
			row = service.executeQuery("select RETURNCODE, CALLCOUNT, case when ENDTIME is null then 'open' else 'ended' end as STATE "
					+ "from ASIG_CALLRECORD where CALLID = " + id);
		}
		// The second call must have returned 0, raised CALLCOUNT from 1 to 2 and closed the
		// record.
		assertTrue(row, row.contains("RETURNCODE=\"0\" CALLCOUNT=\"2\" STATE=\"ended\""));
	}
}
