/*
 * Runs configured SQL queries against a named pool and writes the column names and rows to the
 * debug log. ExecuteSql fetches the manager and a connection lazily, reads sqlstring from
 * root\access_<code>\<functionCode>\sql in the access config file, and runs it as a query. For
 * example, code db1 and functionCode q1 give root\access_db1\q1\sql. The connection stays held
 * across calls until freeConnection, and close drops one manager reference.
 */
package com.lanrolin.asig.other;

import com.lanrolin.asig.common.AsigConstant;
import com.lanrolin.asig.common.XmlStrParser;
import com.lanrolin.asig.main.BaseOperation;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/** 获得数据库连接池实例并创建连接的类。
 * 
 */
public class DBConnectionProxy extends BaseOperation {
	private String poolName;
	private DBConnectionManager manager;
	private Connection connection;
	
	
	
	/**
	 * Reads the file named by getConfigFile from disk rather than the parameter's cfgDocument,
	 * takes the first poolname element, and adds one manager reference that close releases.
	 */
	public void getPool() {
		XmlStrParser xmlRecord = new XmlStrParser();
		xmlRecord.open(baseParam.getConfigFile());
		xmlRecord.getNodeList("root\\access_"+ baseParam.getAccessCode()+"\\poolname");
		xmlRecord.getElement(0);
		poolName = xmlRecord.getNodeValue();
		manager = DBConnectionManager.getInstance();
	}
	
	public void getConnection(){
		connection = manager.getConnection(poolName);
	}
	
	public void freeConnection(){
		manager.freeConnection(poolName,connection);
		// Cleared so that the next ExecuteSql fetches a fresh connection.
		connection = null;
	}
	
	public int close(){
		manager.release();
		return 0;
	}
	
	public int ExecuteSql(Map values) {
		if (manager==null)
		{
			getPool();
		}
		if (connection==null)
		{
			getConnection();
		}
		
		String functionCode = (String) values.get("functionCode");
		
		XmlStrParser xmlRecord= new XmlStrParser();
		xmlRecord.open(baseParam.getConfigFile());
		xmlRecord.getNodeList("root\\access_"+ baseParam.getAccessCode()+"\\"+functionCode+"\\sql");
		xmlRecord.getElement(0);
		String sqlString = xmlRecord.getKey("sqlstring");
		
		int intExStopID = 0;

		Statement stmt = null;
		try {
			stmt = this.connection.createStatement();
			ResultSet rs = stmt.executeQuery(sqlString);
			ResultSetMetaData rsMetaData = rs.getMetaData();
			String logContent = "";
			logContent += "==========\r\n";
			
			for (int i = 1; i <= rsMetaData.getColumnCount(); i++) {
				logContent += rsMetaData.getColumnName(i)+"  ";
			}
			
			log(AsigConstant.LOG_DEBUG,logContent);
			logContent = "";
			// A null column value is appended as the text null.
			while(rs.next()){
				String tmpStr = "";
				for (int i = 1; i <= rsMetaData.getColumnCount(); i++) {
					tmpStr += rs.getString(i)+"  ";			
				}
				tmpStr += "\r\n";
				logContent += tmpStr;
			}//while
			logContent += "============\r\n";
			
			log(AsigConstant.LOG_DEBUG,logContent);
			// -1 marks a query that ran, -2 an SQLException.
			intExStopID = -1;
		} catch (SQLException e) {
			log(AsigConstant.LOG_DEBUG,e,"");
			intExStopID = -2;
		} finally {
			// closing the statement closes its result set too
			try { if (stmt != null) stmt.close(); } catch (SQLException e) {}
		}

		return intExStopID;
	}	
	
}
