/*
 * Declares the data access contract that DataBaseDAO implements. It covers queries given by
 * sqlname with Hashtable parameters, raw SQL queries that return a ResultWrap or a single
 * CommonRecord, and paged variants that take a page size and then a page number. It also covers
 * update and batch execution returning counts, sequence values and LOB updates. A TransConnection
 * can be attached so that several calls share one connection.
 */
package com.lanrolin.ccatsida.common.database;

import com.lanrolin.ccatsida.common.exception.ApplicationException;

import java.util.Collection;
import java.util.Hashtable;

public interface DBOperatorInf
{

	public abstract ResultWrap queryResultSet(String sqlname, Hashtable ht) throws ApplicationException;

	public abstract ResultWrap queryResultSetPage(String sqlname, Hashtable ht, int page_size, int page_num) throws ApplicationException;

	public abstract Hashtable queryHashtable(String sqlname, Hashtable ht) throws ApplicationException;

	public abstract long getNexSequence(String seq) throws ApplicationException;

	public abstract Hashtable queryHashtableSetPage(String sqlname, Hashtable ht, int page_size, int page_num)
			throws ApplicationException;

	/**
	 * result is the expected value for the column of the parameter tagged 1 or 2; in DataBaseDAO
	 * the two-argument form expects "0".
	 */
	public boolean operation(String sqlname, Hashtable ht, String result) throws ApplicationException;

	public boolean operation(String sqlname, Hashtable ht) throws ApplicationException;

	/**
	 * DataBaseDAO returns the row total recorded by its most recent raw SQL query.
	 */
	public int getRsTotalrows();

	public abstract CommonRecord operationSQL(String s) throws ApplicationException;

	public abstract CommonRecord operationSQL(String s, Hashtable ht) throws ApplicationException;

	public abstract ResultWrap queryResultSQL(String s) throws ApplicationException;

	public abstract ResultWrap queryResultSQL(String s, Hashtable ht) throws ApplicationException;

	public abstract ResultWrap queryResultSQLPage(String s, Hashtable ht, int i, int j) throws ApplicationException;

	public abstract ResultWrap queryResultSQLPageEx(String s, String s1, Hashtable ht, int i, int j) throws ApplicationException;

	public abstract ResultWrap queryResultSQLPage2(String s, String s1, Hashtable ht, int i, int j) throws ApplicationException;

	public abstract int executeSQL(String s) throws ApplicationException;

	public abstract int executeSQL(String s, Hashtable ht) throws ApplicationException;

	public abstract int[] executeBatchSQL(Collection collection) throws ApplicationException;

	public abstract int[] executeBatchSQL(String s, Collection collection) throws ApplicationException;

	public abstract int updatelob(String s, Hashtable ht) throws ApplicationException;

	/**
	 * DataBaseDAO takes the connection from it immediately, so later calls on that object run on
	 * it.
	 */
	public abstract void setTransConnection(TransConnection transconn) throws ApplicationException;

	public abstract TransConnection getTransConnection();
}
