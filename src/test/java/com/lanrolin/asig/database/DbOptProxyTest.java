/*
 * Runs database functions by function code and parameter XML, then checks fragments of the
 * replies. The tests rely on the demo table ASIG_DEMO and on the stored SQL commands in
 * PUB_SQLCOMMAND.
 */
package com.lanrolin.asig.database;

import static com.lanrolin.asig.main.AsigServiceDbTest.assertHas;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.lanrolin.asig.common.CommonFun;
import com.lanrolin.asig.main.AsigServiceDbTest;
import com.lanrolin.asig.main.ProtocolManagerTest;
import com.lanrolin.ccatsida.common.exception.ApplicationException;
import com.lanrolin.ccatsida.common.system.SqlLoader;

import org.junit.Test;

/**
 * The database jobs reached through ProtocolManager.call on the main access.
 */
public class DbOptProxyTest {

	/**
	 * Fixes the access code to main, so each test passes only a function code and its parameter
	 * XML.
	 */
	private static String call(String functionCode, String paramDoc) {
		return ProtocolManagerTest.call("main", functionCode, paramDoc);
	}

	@Test
	public void queryAndPagedSqlIdByCall() {
		assertHas(call("executeQuery", "<sql>select NAME from ASIG_DEMO where ID = 2</sql>"),
				"<returnCode>0</returnCode>", "<ROW NAME=\"李四\"/>");
		// nowPage selects the page: page 2 of two rows holds rows 3 and 4.
		assertHas(call("executeSqlEx", "<sqlId>10010</sqlId><pageSize>2</pageSize><nowPage>2</nowPage>"),
				"<ROW R_ID=\"3\"", "<ROW R_ID=\"4\"");
	}

	@Test
	public void procedureByCall() {
		// The paramset goes through CommonFun.XMLCharTransfer before it is embedded in sqlParam.
		String param = CommonFun.XMLCharTransfer(AsigServiceDbTest.DEMO_PARAMS);
		assertHas(call("executeProcedureEx", "<sql>P_ASIG_DEMO</sql><sqlParam>" + param + "</sqlParam><pageSize>5</pageSize><nowPage>1</nowPage>"),
				"<returnCode>0</returnCode>", "<OUTPUT NAME=\"o_TOTAL\" VALUE=\"1500.00\"/>");
		// A request with no sqlId element is answered with -102.
		assertHas(call("executeSql", "<nosqlId>1</nosqlId>"), "<returnCode>-102</returnCode>");
	}

	@Test
	public void anSqlIdAddedLaterIsLoadedByItsOwnId() {
		// Touches the SqlLoader singleton first, so command 3 is added after the loader already
		// exists and must still be found by its own id.
		SqlLoader.getInstance();
		// LIKE '%3%' also finds 10003, which comes first
		call("executeUpdate", "<sql>insert into PUB_SQLCOMMAND (COMMANDID, COMMAND, SQLTYPE) values ('3', 'SELECT NAME FROM ASIG_DEMO WHERE ID = 3', '1')</sql>");
		try {
			assertHas(call("executeSql", "<sqlId>3</sqlId>"), "<returnCode>0</returnCode>", "<ROW NAME=\"Wang\"/>");
		} finally {
			// The finally removes the inserted command even when the assertion fails, restoring
			// PUB_SQLCOMMAND for other tests.
			call("executeUpdate", "<sql>delete from PUB_SQLCOMMAND where COMMANDID = '3'</sql>");
		}
	}

	@Test
	public void aDirectConnectionThatFailsIsReportedWithItsCause() {
		try {
			// The connection attempt must fail. The test demands only an ApplicationException
			// whose text does not mention NullPointerException.
			new DbOptBase("127.0.0.1", "3306", "asig", "root", "", "mysql").execSqlEx("select 1 from dual", DbOptBase.SQL_SELECT, null);
			fail();
		} catch (ApplicationException e) {
			assertFalse(e.toString(), e.toString().contains("NullPointerException"));
		}
	}
}
