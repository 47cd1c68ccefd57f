/*
 * Calls AsigService methods directly and checks fragments of the XML replies. The areas covered
 * are aliased columns, paging, update batches with rollback, stored SQL ids, stored procedures and
 * error replies. assertHas and DEMO_PARAMS are shared with other test classes. The expected rows
 * assume five demo rows with IDs 1 to 5.
 */
package com.lanrolin.asig.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The database jobs of AsigService on the demo data of src/main/sql/asig.sql.
 */
public class AsigServiceDbTest {
	/**
	 * Parameter set for P_ASIG_DEMO: tag 0 marks the input i_ID = 2, and tag 1 marks the two
	 * outputs. Type 12 is java.sql.Types.VARCHAR.
	 */
	public static final String DEMO_PARAMS = "<paramset><param name=\"i_ID\" type=\"12\" tag=\"0\" value=\"2\"/>"
			+ "<param name=\"o_NAME\" type=\"12\" tag=\"1\" value=\"\"/><param name=\"o_TOTAL\" type=\"12\" tag=\"1\" value=\"\"/></paramset>";

	private final AsigService service = new AsigService();

	/**
	 * Checks each fragment on its own and puts the whole reply in the failure message, so the
	 * order between fragments is not tested.
	 */
	public static void assertHas(String text, String... parts) {
		for (String part : parts) {
			assertTrue(text, text.contains(part));
		}
	}

	@Test
	public void queriesReturnRowsUnderTheirAliases() {
		assertHas(service.executeQuery("select ID, NAME as WHO, AMOUNT * 2 as DOUBLED from ASIG_DEMO where ID = 1"),
				"<FIELD NAME=\"WHO\" />", "<ROW ID=\"1\" WHO=\"张三\" DOUBLED=\"200.00\"/>");
	}

	@Test
	public void pagedQueriesCountPagesFromOne() {
		// Arguments are page size 2 and page 2, giving rows 3 and 4, while TOTALROWS still counts
		// all 5 rows.
		String reply = service.executeQueryEx("select ID from ASIG_DEMO order by ID", 2, 2);
		assertHas(reply, "<EXPAND TOTALROWS=\"5\" />", "<ROW ID=\"3\"/><ROW ID=\"4\"/></ROWDATA>");
		reply = service.executeQueryOra("select ID from ASIG_DEMO order by ID", 2, 3);
		// Page 3 of size 2 holds only row 5; this variant also adds an R_ID row number.
		assertHas(reply, "<ROW R_ID=\"5\" ID=\"5\"/></ROWDATA>");
	}

	@Test
	public void updateBatchRunsInOneTransaction() {
		// Clears rows left by earlier runs so the counts below start from zero.
		service.executeUpdate("delete from ASIG_DEMO where ID >= 100");
		assertHas(service.executeUpdate("insert into ASIG_DEMO (ID, NAME, AMOUNT) values (100, 'x', 1)"), "<EXPAND TOTALROWS = \"1\"  />");
		String batch = "<?xml version=\"1.0\"?><SQLS><SQL NAME=\"ins\" CONTENT=\"insert into ASIG_DEMO (ID, NAME, AMOUNT) values (101, 'y', 2)\"/>"
				+ "<SQL NAME=\"upd\" CONTENT=\"update ASIG_DEMO set AMOUNT = 3 where ID &gt;= 100\"/></SQLS>";
		// Each statement's TOTALROWS is reported under its NAME; upd touches rows 100 and 101,
		// hence 2.
		assertHas(service.executeUpdate(batch), "TOTALROWS = \"1\" NAME = \"ins\"", "TOTALROWS = \"2\" NAME = \"upd\"");
		// The second statement fails, so the first is rolled back with it.
		String failing = "<?xml version=\"1.0\"?><SQLS><SQL NAME=\"ins\" CONTENT=\"insert into ASIG_DEMO (ID, NAME, AMOUNT) values (102, 'z', 2)\"/>"
				+ "<SQL NAME=\"bad\" CONTENT=\"update ASIG_DEMO set NOSUCH = 1\"/></SQLS>";
		assertHas(service.executeUpdate(failing), "<ERROR MESSAGE=", "NOSUCH");
		// Only rows 100 and 101 remain, so row 102 from the failed batch was not kept.
		assertHas(service.executeQuery("select count(*) as N from ASIG_DEMO where ID >= 100"), "N=\"2\"");
		service.executeUpdate("delete from ASIG_DEMO where ID >= 100");
	}

	@Test
	public void sqlIdsOfEachType() {
		// Stored SQL 10001 filters by min = 400 and returns rows 4 and 5.
		assertHas(service.executeSql("10001", "<paramset><param name=\"min\" type=\"12\" tag=\"0\" value=\"400\"/></paramset>"),
				"ROWCOUNT = \"2\"", "<ROW ID=\"4\"", "<ROW ID=\"5\"");
		// Page size 2 and page 3 again leave row 5 on its own.
		assertHas(service.executeSqlEx("10010", "", 2, 3), "<ROW R_ID=\"5\" ID=\"5\" NAME=\"Qian\" AMOUNT=\"500.00\"/>");
		assertHas(service.executeSql("10002", "<paramset><param name=\"name\" type=\"12\" tag=\"0\" value=\"Wang\"/>"
				+ "<param name=\"id\" type=\"12\" tag=\"0\" value=\"3\"/></paramset>"), "<EXPAND TOTALROWS = \"1\"  />");
		// Stored SQL 10003 yields the same outputs as calling P_ASIG_DEMO directly with i_ID 2.
		assertHas(service.executeSql("10003", DEMO_PARAMS), "<OUTPUT NAME=\"o_NAME\" VALUE=\"李四\"/>", "<OUTPUT NAME=\"o_TOTAL\" VALUE=\"1500.00\"/>");
	}

	@Test
	public void proceduresReturnTheirOutputs() {
		assertHas(service.executeProcedure("P_ASIG_DEMO", DEMO_PARAMS), "<OUTPUT NAME=\"o_NAME\" VALUE=\"李四\"/>", "VALUE=\"1500.00\"");
		// The paged variant, with size 10 and page 1, returns the same outputs.
		assertHas(service.executeProcedureEx("P_ASIG_DEMO", DEMO_PARAMS, 10, 1), "<OUTPUT NAME=\"o_NAME\" VALUE=\"李四\"/>");
	}

	@Test
	public void failuresComeBackWithTheirMessage() {
		assertHas(service.executeSql("99999", ""), "<ERROR MESSAGE=\"getCommand(99999) fail\"/>");
		String reply = service.executeQuery("select NOSUCH from ASIG_DEMO");
		assertHas(reply, "<ERROR MESSAGE=", "NOSUCH");
		// A failing query yields only the error, with no ROWDATA block.
		assertFalse(reply, reply.contains("ROWDATA"));
		assertHas(service.executeProcedure("P_NOSUCH", ""), "<ERROR MESSAGE=", "P_NOSUCH");
	}
}
