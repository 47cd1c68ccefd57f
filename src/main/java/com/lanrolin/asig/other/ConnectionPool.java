/*
 * Keeps a named list of idle JDBC connections and a count of those lent out, and opens new
 * connections through DriverManager only while the limit allows. getConnection reuses idle
 * connections first and drops any that report themselves closed. freeConnection puts a connection
 * back and wakes threads blocked in the timed getConnection. Every public method is synchronized
 * on the pool, so the count, the idle list and the wait/notify handshake share one lock. release
 * closes only idle connections, because the pool keeps no reference to connections that are lent
 * out.
 */
package com.lanrolin.asig.other;

import com.lanrolin.asig.common.AsigConstant;
import com.lanrolin.asig.common.MyLog;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * 一个命名的JDBC连接池,由DBConnectionManager创建.
 * 
 */
public class ConnectionPool {
	private String name;
	private String url;
	private String user;
	private String password;
	// 最大连接数,0表示不限制
	private int maxConn;
	// 已借出的连接数
	private int checkedOut = 0;
	/**
	 * Idle connections are taken from the front and returned at the back, so the connection that
	 * has been idle longest is reused first.
	 */
	private Vector freeConnections = new Vector();

	public ConnectionPool(String name, String url, String user,
			String password, int maxConn) {
		this.name = name;
		this.url = url;
		this.user = user;
		this.password = password;
		this.maxConn = maxConn;
	}

	/**
	 * 将不再使用的连接返回给连接池.
	 */
	public synchronized void freeConnection(Connection con) {
		if (con == null) {
			return;
		}
		freeConnections.addElement(con);
		checkedOut--;
		// Wakes any thread waiting in getConnection(long) so it retries now instead of sleeping
		// until its timeout.
		notifyAll();
	}

	/**
	 * 从连接池取一个可用连接;没有空闲连接且未达最大连接数时创建新连接,否则返回null.
	 */
	public synchronized Connection getConnection() {
		Connection con = null;
		// Discards stale idle connections one by one. A connection whose isClosed check throws is
		// dropped the same way as a closed one.
		while (con == null && freeConnections.size() > 0) {
			con = (Connection) freeConnections.firstElement();
			freeConnections.removeElementAt(0);
			try {
				if (con.isClosed()) {
					MyLog.getInstance().log(AsigConstant.LOG_DEBUG, "从连接池" + name + "删除一个无效连接");
					con = null;
				}
			} catch (SQLException e) {
				con = null;
			}
		}
		// A new connection is opened only when no idle one survived and the limit allows it. For
		// example, with maxConn 2 and checkedOut 2 this returns null.
		if (con == null && (maxConn == 0 || checkedOut < maxConn)) {
			con = newConnection();
		}
		// The count rises only on success, so a failed newConnection leaves checkedOut unchanged.
		if (con != null) {
			checkedOut++;
		}
		return con;
	}

	/**
	 * 从连接池取一个连接,没有可用连接时最多等待timeout毫秒.
	 */
	public synchronized Connection getConnection(long timeout) {
		long startTime = new Date().getTime();
		Connection con;
		// Each pass retries the plain getConnection, then waits only for the time left. For
		// example, with timeout 1000 and 300 ms already waited, it sleeps at most 700 ms. wait
		// releases the pool lock, so freeConnection can run meanwhile. A timeout of 0 returns null
		// at once when nothing is available.
		while ((con = getConnection()) == null) {
			long waited = new Date().getTime() - startTime;
			if (waited >= timeout) {
				return null;
			}
			try {
				wait(timeout - waited);
			} catch (InterruptedException e) {
				// An interruption gives up and returns null, the same as a timeout.
				return null;
			}
		}
		return con;
	}

	/**
	 * 关闭所有空闲连接.
	 */
	public synchronized void release() {
		Enumeration allConnections = freeConnections.elements();
		while (allConnections.hasMoreElements()) {
			Connection con = (Connection) allConnections.nextElement();
			try {
				con.close();
				MyLog.getInstance().log(AsigConstant.LOG_DEBUG, "关闭连接池" + name + "中的一个连接");
			} catch (SQLException e) {
				MyLog.getInstance().log(AsigConstant.LOG_DEBUG, e, "无法关闭连接池" + name + "中的连接");
			}
		}
		// The idle list is emptied after the loop, including connections whose close failed.
		// checkedOut is left as it is.
		freeConnections.removeAllElements();
	}

	private Connection newConnection() {
		try {
			// A null or empty user uses the URL-only DriverManager overload.
			if (user == null || user.equals("")) {
				return DriverManager.getConnection(url);
			}
			return DriverManager.getConnection(url, user, password);
		} catch (SQLException e) {
			MyLog.getInstance().log(AsigConstant.LOG_DEBUG, e, "无法创建下列URL的连接: " + url);
			return null;
		}
	}
}
