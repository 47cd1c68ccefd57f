/*
 * Gets connections by name from ConnectionManager and TransConnection: the direct-mode asigpool,
 * and a MariaDB data source registered as testDb. One test checks that a name keeps its database
 * across a closed connection and a new transaction. The other runs an update through a DAO in the
 * caller's transaction and checks that the rollback undoes it.
 */
package com.lanrolin.ccatsida.common.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanrolin.asig.main.AsigService;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Hashtable;

import org.junit.Test;
import org.mariadb.jdbc.MariaDbDataSource;

/**
 * Connections by name, as the shipped direct mode and a registered data source give them.
 */
public class TransConnectionTest {

	private static String database(Connection conn) throws Exception {
		ResultSet rs = conn.createStatement().executeQuery("select database()");
		rs.next();
		return rs.getString(1);
	}

	@Test
	public void aNamedConnectionStaysOnItsName() throws Exception {
		ConnectionManager cm = ConnectionManager.getInstance();
		// asigpool is a direct-mode name: a caller that closes its connection leaves the next one open
		cm.getConnection("asigpool").close();
		assertFalse(cm.getConnection("asigpool").isClosed());

		// Registers a MariaDB data source for the local test database under the name testDb.
		cm.putSpringDataSource("testDb", new MariaDbDataSource("jdbc:mariadb://localhost:3306/test?user=root"));
		TransConnection tc = TransConnection.getInstance("testDb");
		// Closing the handed-out connection must not break the next getConnection, which still
		// reports database test.
		tc.getConnection().close();
		tc.setAutoCommit(true);
		assertEquals("test", database(tc.getConnection()));
		tc.endTrans();
		tc.beginTrans();
		assertEquals("test", database(tc.getConnection()));
		tc.endTrans();
	}

	@Test
	public void aDaoOfAnyTypeWorksInTheCallersTransaction() throws Exception {
		TransConnection tc = TransConnection.getInstance("asigpool");
		tc.beginTrans();
		try {
			DAOFactory.getDAOFactory().createCommonDAO(tc, "mysql").executeSQL("update ASIG_DEMO set NAME = 'rolled back' where ID = 5", new Hashtable());
		} finally {
			tc.rollbackTrans();
			tc.endTrans();
		}
		// A fresh AsigService query outside the transaction must not see the rolled-back name.
		assertFalse(new AsigService().executeQuery("select NAME from ASIG_DEMO where ID = 5").contains("rolled back"));
	}
}
