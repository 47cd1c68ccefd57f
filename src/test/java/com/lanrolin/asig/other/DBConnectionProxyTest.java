/*
 * Fetches the dbPool operation class from the ProtocolManager singleton and runs its listDemo
 * query twice, freeing the connection after each run and closing the proxy at the end.
 */
package com.lanrolin.asig.other;

import static org.junit.Assert.assertEquals;

import com.lanrolin.asig.main.ProtocolManager;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class DBConnectionProxyTest {

	@Test
	public void executeSqlRunsOnTheNamedPool() {
		DBConnectionProxy proxy = (DBConnectionProxy) ProtocolManager.getInstance().getOperationClass("dbPool");
		Map values = new HashMap();
		values.put("functionCode", "listDemo");
		// -1: the query ran and its rows were logged
		assertEquals(-1, proxy.ExecuteSql(values));
		proxy.freeConnection();
		// Repeating after freeConnection shows the proxy serves again once its connection is
		// released.
		assertEquals(-1, proxy.ExecuteSql(values));
		proxy.freeConnection();
		proxy.close();
	}
}
