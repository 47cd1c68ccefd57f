/*
 * Shares one connection-pool manager among callers through a reference count. Each getInstance
 * call adds one, and release closes every pool and deregisters every driver only when the count
 * reaches zero. The first getInstance registers the JDBC drivers listed in ProtocolManager's
 * merged configuration, then builds pools from the pool entries of the main configuration file on
 * disk. Connections are fetched and returned by pool name through ConnectionPool.
 */
package com.lanrolin.asig.other;

import com.lanrolin.asig.common.AsigConstant;
import com.lanrolin.asig.common.MyLog;
import com.lanrolin.asig.common.XmlStrParser;
import com.lanrolin.asig.main.ProtocolManager;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 管理JDBC连接的类.
 * 
 */
public class DBConnectionManager {
	/**
	 * Drivers registered by init, kept so that release can deregister them.
	 */
	private Vector drivers = new Vector();
	/**
	 * Pool name to ConnectionPool; a repeated name in the configuration replaces the earlier pool.
	 */
	private Hashtable pools = new Hashtable();

	private static int refCount = 0;

	private static DBConnectionManager instance = null;

	public synchronized static DBConnectionManager getInstance() {
		if (DBConnectionManager.instance == null) {
			DBConnectionManager.instance = new DBConnectionManager();
			DBConnectionManager.instance.init();
		}

		// Counted on every call, the creating one included. Two getInstance calls give 2, so the
		// first release returns early and the second closes everything.
		DBConnectionManager.refCount++;
		return DBConnectionManager.instance;
	}

	private DBConnectionManager() {

	}

	/**
	 * 释放一个Connection对象到连接池中.
	 * 
	 * @param name
	 *            连接池名
	 * @param con
	 *            待释放的Connection对象
	 */
	public void freeConnection(String name, Connection con) {
		// An unknown pool name leaves the connection untouched and writes no log entry.
		ConnectionPool pool = (ConnectionPool) pools.get(name);
		if (pool != null) {
			pool.freeConnection(con);
		}
	}

	/**
	 * 取一个Connection对象.
	 * 
	 * @param name
	 *            连接池名
	 */
	public Connection getConnection(String name) {
		ConnectionPool pool = (ConnectionPool) pools.get(name);
		if (pool != null) {
			return pool.getConnection();
		}
		// Returned for an unknown pool name.
		return null;
	}

	/**
	 * 获取一个Connection对象，并传入指定的等待时间.
	 * 
	 * @param name
	 *            连接池名
	 * @param time
	 *            等待时间
	 */
	public synchronized Connection getConnection(String name, long time) {
		// Unlike the one-argument version, this holds the manager lock for the whole pool call,
		// passing time through unchanged.
		ConnectionPool pool = (ConnectionPool) pools.get(name);
		if (pool != null) {
			return pool.getConnection(time);
		}
		return null;
	}

	/**
	 * 关闭所有的Connection连接，并从驱动程序的注册表中撤消所有的JDBC驱动程序.
	 */
	public synchronized void release() {
		// 等待除自身以外的其它引用全部释放
		DBConnectionManager.refCount--;
		if (DBConnectionManager.refCount != 0) {
			return;
		}

		// 关闭所有连接池中的连接
		Enumeration allPools = pools.elements();
		while (allPools.hasMoreElements()) {
			ConnectionPool pool = (ConnectionPool) allPools.nextElement();
			pool.release();
		}

		// 注销所有驱动程序
		Enumeration allDrivers = drivers.elements();
		while (allDrivers.hasMoreElements()) {
			Driver driver = (Driver) allDrivers.nextElement();
			try {
				DriverManager.deregisterDriver(driver);
				System.out.println("撤销JDBC驱动程序 " + driver.getClass().getName()
						+ "的注册\\");
			} catch (SQLException e) {
				log(e, "无法撤销下列JDBC驱动程序的注册: " + driver.getClass().getName());
			}
		}
	}

	/** 读配置文件并创建连接池 */
	private void loadPools() {
		XmlStrParser xmlRecord = new XmlStrParser();
		
		// Pools come from the main file on disk, not from ProtocolManager's merged document, with
		// the same fallback to the bare file name when that file is missing.
		int fRet = xmlRecord.open(MyLog.getInstance().getRootPath() + AsigConstant.MainCfgFile);
		if (fRet == XmlStrParser.ERR_NOFOUNDFILE) {
			xmlRecord.open(AsigConstant.MainCfgFile);
		}

		// 读取 xml 文件中的所有数据库连接池信息
		xmlRecord.getNodeList("root\\dbconnectionpool\\pool");
		// 通过总结点数可以知道要读取的数据库连接池个数
		int total_pool = xmlRecord.getTotalNode();
		for (int i = 0; i < total_pool; i++) {
			// 定位当前要读取的结点
			xmlRecord.getElement(i);
			// 获得数据库连接池的各种参数
			String name = xmlRecord.getKey("name");
			String url = xmlRecord.getKey("url");
			String user = xmlRecord.getKey("user");
			String password = xmlRecord.getKey("password");
			String maxconn = xmlRecord.getKey("maxconn");

			// An entry without a URL creates no pool.
			if ("".equals(url)) {
				log("没有为连接池" + name + "指定URL");
				continue;
			}

			int max;
			try {
				// A maxconn that is not a decimal int, e.g. 10a, is logged and becomes 0.
				max = Integer.valueOf(maxconn).intValue();
			} catch (NumberFormatException e) {
				log("错误的最大连接数限制: " + maxconn + " .连接池: " + name);
				max = 0;
			}

			ConnectionPool pool = new ConnectionPool(name, url, user, password,
					max);
			pools.put(name, pool);
			log("成功创建连接池" + name);
			System.out.println("成功创建连接池" + name);
		}
	}

	/**
	 * 读取主配置中的属性，获得JDBC驱动程序并作相应的注册，然后创建连接池.
	 * 
	 * @return 总是返回1
	 */
	public int init() {
		XmlStrParser xmlRecord = new XmlStrParser();
		// Without a merged configuration no drivers are registered, yet pools are still loaded.
		if (ProtocolManager.getInstance().getCfgDocument() == null){
			MyLog.getInstance().log(AsigConstant.LOG_MAIN, "DBConnectionManager loadDrivers fail!");		
		} else{
			xmlRecord.openFromDocument(ProtocolManager.getInstance().getCfgDocument());
			xmlRecord.getNodeList("root\\databasedrivers\\drivers");
			int total_driver = xmlRecord.getTotalNode();
			for (int i = 0; i < total_driver; i++) {
				xmlRecord.getElement(i);
				String driverClassName = xmlRecord.getKey("name");
				
				try {
					Driver driver = (Driver) Class.forName(driverClassName)
							.newInstance();
					DriverManager.registerDriver(driver);
					drivers.addElement(driver);
					log("成功注册JDBC驱动程序\\" + driverClassName);
				} catch (ClassNotFoundException e) {
					log(e, "无法注册JDBC驱动程序: " + driverClassName);
				} catch (IllegalAccessException e) {
					log(e, "无法注册JDBC驱动程序: " + driverClassName);
				} catch (InstantiationException e) {
					log(e, "无法注册JDBC驱动程序: " + driverClassName);
				} catch (Exception e) {
					log(e, "无法注册JDBC驱动程序: " + driverClassName);
				}
			}
		}
		loadPools();

		return 1;
	}

	/**
	 * 写日志信息.
	 * 
	 * @param msg
	 */
	public void log(String msg) {
		MyLog.getInstance().log(AsigConstant.LOG_DEBUG, msg);
	}

	/**
	 * 写日志信息.
	 * 
	 * @param e
	 * @param msg
	 */
	public void log(Throwable e, String msg) {
		MyLog.getInstance().log(AsigConstant.LOG_DEBUG, e, msg);

	}

	public void CloseLog() {
	}
}
