/*
 * Runs SQL through JDBC and leaves named-query lookups, sequences and LOB updates to subclasses,
 * while supplying concrete raw-SQL query, update and batch methods. Parameters arrive as
 * Hashtables of ParamObject keyed by Integer 1 to n; only tag 0 entries are bound, and a copy of
 * the SQL with values substituted is written through Debug.out. The connection, statement and
 * result set of the current call live in instance fields shared by all methods. getConnection
 * fills conn, each method closes its statement and result set in finally, and closeConnection
 * releases conn only when the TransConnection has closeConnWhenDone set. The single-row and
 * whole-result query forms all delegate down to queryResultSQLPageWithTotal.
 */
package com.lanrolin.ccatsida.common.database;

import com.lanrolin.ccatsida.common.exception.ApplicationException;
import com.lanrolin.ccatsida.common.log.Debug;
import com.lanrolin.ccatsida.common.util.StringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * 数据库操作底层实现
 */
public abstract class DataBaseDAO implements DBOperatorInf
{

	/**
	 * In this class it is set only by queryResultSQLPageWithTotal, copied from its ResultWrap; it
	 * stays 0 until such a query runs.
	 */
	protected int rsTotalrows = 0;

	// ConnectionManager connection manager
	protected ConnectionManager connMgr = null;

	// TransConnection transaction connection manager
	protected TransConnection transconn = null;

	/**
	 * Set by getConnection or setTransConnection and cleared only when closeConnection actually
	 * closes it, so it can carry over to the next call.
	 */
	protected Connection conn = null;

	protected Statement stmt = null;

	protected ResultSet rs = null;

	/**
	 * ResultWrap queryResultSet ： 抽象方法，查询
	 */
	public abstract ResultWrap queryResultSet(String sqlId, Hashtable parameters) throws ApplicationException;

	/**
	 * ResultWrap queryResultSetPage 抽象方法，分页查询
	 */
	public abstract ResultWrap queryResultSetPage(String sqlId, Hashtable parameters, int rowsPerPage, int currentPage) throws
			ApplicationException;

	/**
	 * Hashtable queryHashtable : 抽象方法仅查询使用
	 * 
	 */
	public abstract Hashtable queryHashtable(String sqlId, Hashtable parameters) throws ApplicationException;

	/**
	 * int updatelob : 抽象方法
	 */

	public abstract int updatelob(String sqlId, Hashtable parameters) throws ApplicationException;

	/**
	 * long getNexSequence : 查询下一取值
	 * 
	 */
	public abstract long getNexSequence(String sequence) throws ApplicationException;

	/**
	 * Hashtable queryHashtableSetPage : 查询
	 * 
	 */
	public abstract Hashtable queryHashtableSetPage(String sqlId, Hashtable parameters, int rowsPerPage, int currentPage)
			throws ApplicationException;

	/**
	 * boolean operation : 执行查询，将标记为输出的参数对应的返回值与 result 比较
	 * 
	 */
	public boolean operation(String sqlId, Hashtable parameters, String result) throws ApplicationException
	{
		// Row from the named query; output parameters are looked up in it by name.
		Hashtable htone = queryHashtable(sqlId, parameters);

		// If no parameter has tag 1 or 2, value keeps this initial literal and the final
		// comparison is made against it.
		String value = "`#@#`",
				field;
		// Parameters must be keyed by Integer 1 through size(); when several entries have tag 1 or
		// 2, the trimmed column value of the last one is what gets compared.
		for (int i = 1; i <= parameters.size(); ++i)
		{
			ParamObject po = (ParamObject) parameters.get(new Integer(i));
			switch (po.getTag())
			{
				case 1:
				case 2:
					field = po.getName();
					value = htone.get(field).toString().trim();
					break;
			}
		}
		return value.equals(result);
	}

	/**
	 * boolean operation : 以 "0" 作为期望结果
	 * 
	 */
	public boolean operation(String sqlId, Hashtable parameters) throws ApplicationException
	{
		return operation(sqlId, parameters, "0");
	}

	public int getRsTotalrows()
	{
		return rsTotalrows;
	}

	/**
	 * 查询单条
	 */
	public CommonRecord operationSQL(String sql) throws ApplicationException
	{
		return operationSQL(sql, null);
	}

	public CommonRecord operationSQL(String sql, Hashtable parameters) throws ApplicationException
	{
		ResultWrap qrw = queryResultSQL(sql, parameters);
		// Only the first row is returned; null means the ResultWrap row total was 0.
		if (qrw.getrsTotalrows() > 0) return qrw.getRecord(0);
		return null;
	}

	/**
	 * 查询所有记录
	 */
	public ResultWrap queryResultSQL(String sql) throws ApplicationException
	{
		// Integer.MAX_VALUE rows per page on page 1 fetches the whole result.
		return queryResultSQLPage(sql, null, Integer.MAX_VALUE, 1);
	}

	// 带参查询
	/**
	 * 查询所有记录
	 */
	public ResultWrap queryResultSQL(String sql, Hashtable parameters) throws ApplicationException
	{
		return queryResultSQLPage(sql, parameters, Integer.MAX_VALUE, 1);
	}

	/**
	 * 带参数分页查询
	 */
	public ResultWrap queryResultSQLPage(String sql, Hashtable parameters, int rowsPerPage, int currentPage) throws ApplicationException
	{
		// -1 means no known total, so ResultWrap is built without one and the connection goes
		// through closeConnection afterwards.
		return queryResultSQLPageWithTotal(sql, parameters, rowsPerPage, currentPage, -1);
	}

	/**
	 * 带参数分页查询；totalRows 为 -100 时不关闭连接
	 */
	protected ResultWrap queryResultSQLPageWithTotal(String sql, Hashtable parameters, int rowsPerPage, int currentPage, int totalRows)
			throws ApplicationException
	{
		ResultWrap wrap = null;
		// Zero page size means no paging and zero page number means the first page, e.g. (0, 0)
		// becomes (MAX_VALUE, 1).
		if (rowsPerPage == 0) rowsPerPage = Integer.MAX_VALUE;
		if (currentPage == 0) currentPage = 1;
		conn = getConnection();
		try
		{
			int i;
			Debug.out("");
			Debug.out("———数据库调用" + StringUtils.getToday("yyyy-MM-dd HH:mm:ss:S") + "—");
			Debug.out("调用信息:  " + sql);
			Debug.out("——————————");
			Debug.out("");

			stmt = conn.prepareStatement(sql);
			if (parameters != null) 
			{
				// Placeholder i gets the entry keyed Integer i, so keys must run from 1 to size()
				// with no gaps.
				for (i = 1; i <= parameters.size(); ++i)
				{
					ParamObject po = (ParamObject) parameters.get(new Integer(i));
					// sql is rewritten only for logging: each pass replaces the first remaining ?
					// with this value, while the statement was already prepared from the original
					// text.
					if (po.getType() == Types.VARCHAR)
					{
						// VARCHAR values are quoted in the logged copy.
						sql = StringUtils.replace(sql, "?", "'" + StringUtils.nullToEmptyOfObject(po.getValue()) + "'", 1);
					} else
					{
						sql = StringUtils.replace(sql, "?", StringUtils.nullToEmptyOfObject(po.getValue()), 1);
					}
					Debug.out("(" + po.getTag() + ")" + "(" + po.getType() + ") " + po.getName() + ":  " + po.getValue());
					switch (po.getTag())
					{
						// Only tag 0 entries are bound, using the ParamObject type as the JDBC SQL
						// type; tags 1 and 2 leave their placeholder unbound here.
						case 0:
							((PreparedStatement) stmt).setObject(i, po.getValue(), po.getType());
							break;
						case 1:
						case 2:
					}
				}

			}
			Debug.out(" ");
			Debug.out("*************完整SQL******************");
			Debug.out(sql);
			Debug.out("***************************************");
			rs = ((PreparedStatement) stmt).executeQuery();
			// A MAX_VALUE page size keeps every row; otherwise the 1-based row range of the page
			// is passed, e.g. 10 rows per page on page 3 gives rows 21 to 30.
			if (rowsPerPage == Integer.MAX_VALUE)
				if (totalRows < 0)
					wrap = new ResultWrap(rs);
				else
					wrap = new ResultWrap(rs, totalRows);
			else
			{
				// A non-negative totalRows is handed to ResultWrap; negative values, including
				// -100, use the constructor without it.
				if (totalRows < 0)
					wrap = new ResultWrap(rs, rowsPerPage * (currentPage - 1) + 1, rowsPerPage * currentPage);
				else
					wrap = new ResultWrap(rs, rowsPerPage * (currentPage - 1) + 1, rowsPerPage * currentPage, totalRows);
			}
			rsTotalrows = wrap.getrsTotalrows();
			// Closing here and again in finally does no harm, because rsClose and stmtClose null
			// the field after closing.
			rsClose();

			stmtClose();

            Debug.out("***************************************");
            Debug.out("  ");
		}
		catch(java.sql.SQLException e){
	        Debug.out(e);
			throw new ApplicationException("数据库信息调用失败",e);
		}
		finally
		{
			try
			{
				rsClose();
			}
			catch(Exception exception) { }
			try
			{
				stmtClose();
			}
			catch(Exception exception1) { }
			try
			{
				// -100 leaves conn open for the caller to keep using; any other value goes through
				// closeConnection, which still keeps it open unless closeConnWhenDone is set.
				if (totalRows == -100)
					;
				else
					closeConnection();
			}
			catch(Exception exception2) { }
		}

		return wrap;
	}


	/**
	 * int executeSQL : 数据操作
	 * 
	 */
	public int executeSQL(String sql) throws ApplicationException
	{
		return executeSQL(sql, null);
	}

	// 带参数的数据操作
	/**
	 * int executeSQL : 数据操作
	 * 
	 */
	public int executeSQL(String sql, Hashtable parameters) throws ApplicationException
	{
		conn = getConnection();
		try
		{
			int i; 
			Debug.out("");
			Debug.out("———数据库调用" + StringUtils.getToday("yyyy-MM-dd HH:mm:ss:S") + "—");
			Debug.out("调用信息:  " + sql);
			Debug.out("——————————");
			Debug.out("");

			stmt = conn.prepareStatement(sql);
			if (parameters != null)
			{
				for (i = 1; i <= parameters.size(); ++i)
				{
					ParamObject po = (ParamObject) parameters.get(new Integer(i));
					if (po.getType() == Types.VARCHAR)
					{
						sql = StringUtils.replace(sql, "?", "'" + StringUtils.nullToEmptyOfObject(po.getValue()) + "'", 1);
					} else
					{
						sql = StringUtils.replace(sql, "?", StringUtils.nullToEmptyOfObject(po.getValue()), 1);
					}
					Debug.out("(" + po.getTag() + ")" + "(" + po.getType() + ") " + po.getName() + ":  " + po.getValue());
					// As in the query path, only tag 0 entries are bound, and the logged copy of
					// sql is built the same way.
					switch (po.getTag())
					{
						case 0:
							((PreparedStatement) stmt).setObject(i, po.getValue(), po.getType());
							break;
						case 1:
						case 2:
						default: break;
					}
				}

			}
			Debug.out(" ");
			Debug.out("*************完整SQL******************");
			Debug.out(sql);
			Debug.out("***************************************");
			// The JDBC update count is returned after the statement is closed; finally closes it
			// again without effect and then hands the connection to closeConnection.
			int rowsAffected = ((PreparedStatement) stmt).executeUpdate();
			stmtClose();

            Debug.out("***************************************");
            Debug.out("  ");
			
			return rowsAffected;
		}catch(java.sql.SQLException e){
	        Debug.out(e);
			throw new ApplicationException("数据库信息调用失败",e);
		}
		finally
		{
			try
			{
				stmtClose();
			}
			catch(Exception exception1) { }
			try
			{
				closeConnection();
			}
			catch(Exception exception2) { }
		}
	}

	/**
	 * int[] executeBatchSQL : 数据操作，批量
	 * 
	 */
	public int[] executeBatchSQL(Collection sqls) throws ApplicationException
	{
		int affectedRows[] = null;
		try
		{
			conn = getConnection();
			// use Statement no paremeters
			stmt = conn.createStatement();
			// Each element's toString() is one complete SQL statement; no parameters are bound.
			for (Iterator i = sqls.iterator(); i.hasNext();)
			{
				String sql = i.next().toString();
				Debug.out("");
				Debug.out("———数据库调用" + StringUtils.getToday("yyyy-MM-dd HH:mm:ss:S") + "—");
				Debug.out("调用信息:  " + sql);
				Debug.out("——————————");
				Debug.out("");
				stmt.addBatch(sql);
			}

			// One update count per added statement, in iteration order.
			affectedRows = stmt.executeBatch();
			stmtClose();

            Debug.out("***************************************");
            Debug.out("  ");
			
			return affectedRows;
		}catch(java.sql.SQLException e){
	        Debug.out(e);
			throw new ApplicationException("数据库信息调用失败",e);
		}
		finally
		{
			try
			{
				stmtClose();
			}
			catch(Exception exception) { }
			try
			{
				closeConnection();
			}
			catch(Exception exception1) { }
		}

	}

	// 带参数的数据操作
	/**
	 * int[] executeBatchSQL : 数据操作，批量
	 * 
	 */
	public int[] executeBatchSQL(String sql, Collection parameters) throws ApplicationException
	{
		int affectedRows[] = null;
		try
		{
			conn = getConnection();
			// use PreparedStatement batch
			stmt = conn.prepareStatement(sql);
			Iterator i = parameters.iterator();

			Debug.out("");
			Debug.out("———数据库调用" + StringUtils.getToday("yyyy-MM-dd HH:mm:ss:S") + "—");
			Debug.out("调用信息:  " + sql);
			Debug.out("——————————");
			Debug.out("");

			// addBatch runs in the loop update after each Hashtable's tag 0 entries are bound, so
			// every element becomes one batch row. A placeholder not set for a row keeps the
			// previous row's value, since JDBC parameters persist until cleared.
			for (; i.hasNext(); ((PreparedStatement) stmt).addBatch())
			{
				Hashtable parameter = (Hashtable) i.next();
				for (int ii = 1; ii <= parameter.size(); ++ii)
				{
					ParamObject po = (ParamObject) parameter.get(new Integer(ii));
					Debug.out("(" + po.getTag() + ")" + "(" + po.getType() + ") " + po.getName() + ":  " + po.getValue());
					switch (po.getTag())
					{
						case 0:
							((PreparedStatement) stmt).setObject(ii, po.getValue(), po.getType());
							break;
						case 1:
						case 2:
						default: break;
					}
				}

			}

			// Counts come back one per parameter set, in collection order.
			affectedRows = stmt.executeBatch();
			stmtClose();

            Debug.out("***************************************");
            Debug.out("  ");
			
			return affectedRows;
		}catch(java.sql.SQLException e){
	        Debug.out(e);
			throw new ApplicationException("数据库信息调用失败",e);
		}
		finally
		{
			try
			{
				stmtClose();
			}
			catch(Exception exception) { }
			try
			{
				closeConnection();
			}
			catch(Exception exception1) { }
		}

	}

	/**
	 * setTransConnection : 连接管理
	 * 
	 */
	public void setTransConnection(TransConnection transconn) throws ApplicationException
	{
		this.transconn = transconn;
		// The connection is taken at once and cached in conn, so getConnection returns it for
		// later calls on this instance.
		conn = ((TransConnection) this.transconn).getConnection();
	}

	/**
	 * getTransConnection : 连接管理
	 * 
	 */
	public TransConnection getTransConnection()
	{
		// Falls back to TransConnection.getInstance() without storing it in transconn.
		if (transconn != null) return transconn;
		else return TransConnection.getInstance();
	}

	/**
	 * getConnection : 连接管理
	 * 
	 */
	protected Connection getConnection() throws ApplicationException
	{

		// With a TransConnection set, the cached conn is reused, or it is fetched from the
		// TransConnection once and cached.
		if (transconn != null)
		{
			if (conn != null) return conn;
			else
			{
				conn = ((TransConnection) transconn).getConnection();
				return conn;
			}
		}
		// Without a TransConnection, a leftover conn is reused; otherwise the shared instance is
		// recorded in transconn and its connection is returned, and callers store it in conn.
		if (conn != null) return conn;
		transconn = TransConnection.getInstance();
		return ((TransConnection) transconn).getConnection();
	}

	/**
	 * closeConnection : 关闭连接
	 * 
	 */
	protected void closeConnection() throws java.sql.SQLException
	{
		if (conn != null)
		{
			// Relies on transconn being set, as getConnection and setTransConnection leave it
			// whenever they supply conn; when closeConnWhenDone is false, conn stays cached for
			// the next call.
			if (((TransConnection) transconn).closeConnWhenDone)
			{
				conn.close();
				conn = null;
			}
		}
	}

	/**
	 * stmtClose : 关闭对象
	 * 
	 */
	protected void stmtClose() throws java.sql.SQLException
	{
		if (stmt != null)
		{
			stmt.close();
			// Nulling makes a second call a no-op, which the close-then-close-again-in-finally
			// pattern of each method depends on.
			stmt = null;
		}
	}

	/**
	 * rsClose : 关闭对象
	 * 
	 */
	protected void rsClose() throws java.sql.SQLException
	{
		if (rs != null)
		{
			rs.close();
			rs = null;
		}
	}
}
