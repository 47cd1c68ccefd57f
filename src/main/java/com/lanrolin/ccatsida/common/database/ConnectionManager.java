/*
 * Holds a single shared manager that reads server, database and connection-mode settings from
 * PropertyManager and hands out JDBC connections. getInstance builds it once, and the constructor
 * checks the three settings first. For "cpool" it then looks up container data sources by JNDI
 * name, using one init method per server kind; any other connect type makes it read driver
 * settings for DriverManager. Looked-up sources are cached in dataSources under their configured
 * names, and dataSource keeps the last one found, which the no-argument getConnection uses.
 * getConnection(String) picks a cached source by name and looks up and caches unknown names on
 * demand.
 */
package com.lanrolin.ccatsida.common.database;

import com.lanrolin.ccatsida.common.exception.ApplicationException;
import com.lanrolin.ccatsida.common.log.Debug;
import com.lanrolin.ccatsida.common.system.PropertyManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class ConnectionManager {

	/**
	 * Set once by getInstance; all callers share this manager and its cache of sources.
	 */
	private static ConnectionManager instance;

	// 系统参数
	private String serverName; // 环境参数
	private String databaseType; // 数据库类型
	/**
	 * Only "cpool" (any case) selects JNDI data sources; any other value is also used as the
	 * property prefix for the direct driver settings.
	 */
	private String connectType; // 连接方式
	private String driverClass; // Java JDBC驱动名称
	private String url; // 连接服务器数据库的URL
	private String username;// 数据库连接用户名
	private String password; // 数据库连接密码

	// 仅适用于连接池方式 ---------------------------
	private Context initialContext = null; // 连接池初始化对象
	/**
	 * Overwritten by each lookup in the init methods, so after a list of several names it holds
	 * the last one found; getConnection() draws from it.
	 */
	private DataSource dataSource; // DB连接池
	/**
	 * Maps a configured name to a DataSource, to an opened Connection in direct mode, or to a
	 * source given through putSpringDataSource.
	 */
	private Map dataSources; // 多DB连接池列表

	protected ConnectionManager() throws ApplicationException {
		this.serverName = PropertyManager.getProperty("webserverName");//服务器名
		this.databaseType = PropertyManager.getProperty("database.type");//数据库类型
		this.connectType = PropertyManager.getProperty("database.connecttype");//连接池类型
	    if (dataSources == null) {
	      dataSources = new HashMap();
	    }

		// A missing or empty value for any of the three settings stops construction here, before
		// any lookup.
		if ((this.serverName == null) || (this.serverName.equals(""))
				|| (this.databaseType == null) || (this.databaseType.equals(""))
				|| (this.connectType == null) || (this.connectType.equals("")))
			throw new ApplicationException("不能发现连接池或连接池参数错误(asig.config.properties="
					+ PropertyManager.getPropsPath() + ")");

		try {
			if (this.connectType.equalsIgnoreCase("cpool")) {
				// The server name picks the lookup style; "spring" does no lookup here, so entries
				// come from putSpringDataSource, and any unlisted name uses the java:comp/env
				// lookup.
				if (serverName.equalsIgnoreCase("weblogic"))
					initWeblogicDataSource();
				else if (serverName.equalsIgnoreCase("websphere"))
					initWebsphereDataSource();
				else if (this.serverName.equalsIgnoreCase("resin"))
					initResinDataSource();
				else if (this.serverName.equalsIgnoreCase("tomcat"))
					initTomcatDataSource();
				else if (this.serverName.equalsIgnoreCase("jboss"))
					initJbossDataSource();
				else if (this.serverName.equalsIgnoreCase("spring")) {
	            }else
					initDefaultDataSource();
				Debug.out("数据库连接池初始化成功!");
			} else {
				loadDirectConnections();
			}
		} catch (Throwable e) {
			e.printStackTrace();
			// Any failure, including an ApplicationException from an init method, is wrapped
			// again; instance then stays null, so the next getInstance call tries again.
			throw new ApplicationException("不能初始化连接池(asig.config.properties="
					+ PropertyManager.getPropsPath() + ")!", e);
		}
		Debug.out("");
	}

	  /**
	   * Stores source under key, replacing any entry with that key; getConnection(key) then takes
	   * connections from it.
	   */
	  public void putSpringDataSource(String key, DataSource source)
	  {
	    if (this.dataSources == null) {
	      this.dataSources = new HashMap();
	    }
	    this.dataSources.put(key, source);
	  }
	/**
	 * 静态方法，用于取得连接实例
	 * 
	 * @return 连接实例
	 */
	public static synchronized ConnectionManager getInstance()
			throws ApplicationException {
		// Synchronized so that concurrent first calls build only one manager; a failed build
		// leaves instance null for a retry.
		if (instance == null) {
			instance = new ConnectionManager();
		}
		return instance;
	}

	/**
	 * 根据配置读取直连方式访问时的参数
	 * 
	 */
	private void loadDirectConnections() throws ApplicationException {
		// With connecttype "jdbc", for example, these read jdbc.driver, jdbc.url, jdbc.username
		// and jdbc.password.
		this.driverClass = PropertyManager.getProperty(connectType + ".driver");
		this.url = PropertyManager.getProperty(connectType + ".url");
		this.username = PropertyManager.getProperty(connectType + ".username");
		this.password = PropertyManager.getProperty(connectType + ".password");

		String jndis = PropertyManager.getProperty(serverName + ".jndi");
		// Without a .jndi list there are no named entries, and getConnection(name) falls back to a
		// JNDI lookup for any name.
		if ((jndis == null) || (jndis.trim().equalsIgnoreCase("")))
			return;

		// Names are comma separated and trimmed, so "a, b" yields "a" and "b".
		StringTokenizer t = new StringTokenizer(jndis, ",");
		while (t.hasMoreTokens()) {
			String jndi = t.nextToken().trim();
			// Each name opens a Connection now, which marks the name as direct; every later
			// request under that name gets a new connection of its own.
			this.dataSources.put(jndi, getConnection());
		}
	}

	/**
	 * 默认的连接池读取方式（读取多个连接池）
	 * 
	 */
	private void initDefaultDataSource() throws ApplicationException {
		// Names are looked up relative to java:comp/env; a missing .jndi property makes
		// StringTokenizer throw, and the generic catch turns that into ApplicationException.
		String jndis = PropertyManager.getProperty(serverName + ".jndi");
		try {
			Context ctx = (Context) new InitialContext()
					.lookup("java:comp/env");
			StringTokenizer t = new StringTokenizer(jndis, ",");
			while (t.hasMoreTokens()) {
				String jndi = t.nextToken().trim();
				this.dataSource = (DataSource) ctx.lookup(jndi);
				this.dataSources.put(jndi, this.dataSource);
			}
		} catch (NamingException ne) {
			Debug.out(ne);
			throw new ApplicationException("不能发现服务(asig.config.properties="
					+ PropertyManager.getPropsPath() + ")", ne);
		} catch (Exception ex) {
			Debug.out(ex);
			throw new ApplicationException(
					"initCPoolDataSource Exception(asig.config.properties="
							+ PropertyManager.getPropsPath() + ")", ex);
		}
	}

	/**
	 * Tomcat 连接池读取方式（读取多个连接池）
	 * 
	 */
	private void initTomcatDataSource() throws ApplicationException {
		// Same lookup as the default path: each trimmed name under java:comp/env, and every name
		// must resolve.
		String jndis = PropertyManager.getProperty(serverName + ".jndi");
		try {
			Context ctx = (Context) new InitialContext()
					.lookup("java:comp/env");
			StringTokenizer t = new StringTokenizer(jndis, ",");
			while (t.hasMoreTokens()) {
				String jndi = t.nextToken().trim();
				this.dataSource = (DataSource) ctx.lookup(jndi);
				this.dataSources.put(jndi, this.dataSource);
			}
		} catch (NamingException ne) {
			Debug.out(ne);
			throw new ApplicationException("不能发现服务(asig.config.properties="
					+ PropertyManager.getPropsPath() + ")", ne);
		} catch (Exception ex) {
			Debug.out(ex);
			throw new ApplicationException(
					"inittomcatDataSource Exception(asig.config.properties="
							+ PropertyManager.getPropsPath() + ")", ex);
		}
	}

	/**
	 * Resin 连接池读取方式（读取多个连接池）
	 * 
	 */
	private void initResinDataSource() throws ApplicationException {
		// Same lookup as the default path: each trimmed name under java:comp/env, and every name
		// must resolve.
		String jndis = PropertyManager.getProperty(serverName + ".jndi");
		try {
			Context ctx = (Context) new InitialContext()
					.lookup("java:comp/env");
			StringTokenizer t = new StringTokenizer(jndis, ",");
			while (t.hasMoreTokens()) {
				String jndi = t.nextToken().trim();
				this.dataSource = (DataSource) ctx.lookup(jndi);
				this.dataSources.put(jndi, this.dataSource);
			}
		} catch (NamingException ne) {
			Debug.out(ne);
			throw new ApplicationException("不能发现服务(asig.config.properties="
					+ PropertyManager.getPropsPath() + ")", ne);
		} catch (Exception ex) {
			Debug.out(ex);
			throw new ApplicationException(
					"initresinDataSource Exception(asig.config.properties="
							+ PropertyManager.getPropsPath() + ")", ex);
		}
	}

	/**
	 * Weblogic JDBC数据源方式的初始化（读取多个连接池）
	 * 
	 * @throws ApplicationException
	 */
	private void initWeblogicDataSource() throws ApplicationException {
		String providerURL = PropertyManager.getProperty(serverName + ".url");
		String jndis = PropertyManager.getProperty(serverName + ".jndi");
		String provider = PropertyManager.getProperty(serverName + ".provider");
		try {
			// The context is built from the .provider factory class and the .url provider address,
			// so lookups use these instead of the default environment.
			Properties ht = new Properties();
			ht.put("java.naming.factory.initial", provider);
			ht.put("java.naming.provider.url", providerURL);
			this.initialContext = new InitialContext(ht);

			StringTokenizer t = new StringTokenizer(jndis, ",");
			// One name that fails ends the whole list through the NamingException catch.
			while (t.hasMoreTokens()) {
				String jndi = t.nextToken().trim();
				this.dataSource = (DataSource) this.initialContext
						.lookup(jndi);

				this.dataSources.put(jndi, this.dataSource);
			}
		} catch (NamingException ne) {
			Debug.out(ne);
			throw new ApplicationException("不能发现服务(asig.config.properties="
					+ PropertyManager.getPropsPath() + ")", ne);
		} catch (Exception ex) {
			Debug.out(ex);
			throw new ApplicationException(
					"initwlsDataSource Exception(asig.config.properties="
							+ PropertyManager.getPropsPath() + ")", ex);
		}
	}

	/**
	 * Websphere 数据源方式的初始化（读取多个连接池）
	 * 
	 * @throws ApplicationException
	 */
	private void initWebsphereDataSource() throws ApplicationException {
		String providerURL = PropertyManager.getProperty(serverName + ".url");
		String jndis = PropertyManager.getProperty(serverName + ".jndi");
		String provider = PropertyManager.getProperty(serverName + ".provider");
		try {
			Properties ht = new Properties();
			ht.put("java.naming.factory.initial", provider);// WebSphere的JNDI形式
			ht.put("java.naming.provider.url", providerURL);// WebSphere的URL形式
			this.initialContext = new InitialContext();// WebSphere连接JNDI的方式
			StringTokenizer t = new StringTokenizer(jndis, ",");
			int i = 0;
			// A failing name is logged and skipped unless it is the last token, so one bad name
			// among several only loses that entry.
			while (t.hasMoreTokens()) {
				i++;
				String jndi = t.nextToken().trim();
				try {
					this.dataSource = (DataSource) this.initialContext
							.lookup(jndi);
					this.dataSources.put(jndi, this.dataSource);
				} catch (Exception e) {
					Debug.out(e);
					// 最后一个名字也查找失败时抛出
					if (!t.hasMoreTokens())
						throw e;
				}
			}
		} catch (NamingException ne) {
			Debug.out(ne);
			throw new ApplicationException("不能发现服务(asig.config.properties="
					+ PropertyManager.getPropsPath() + ")", ne);
		} catch (Exception ex) {
			Debug.out(ex);
			throw new ApplicationException(
					"initwpeDataSource Exception(asig.config.properties="
							+ PropertyManager.getPropsPath() + ")", ex);
		}
	}

	/**
	 * JBoss 数据源方式的初始化（读取多个连接池）
	 * 
	 * @throws ApplicationException
	 */
	private void initJbossDataSource() throws ApplicationException {
		String jndis = PropertyManager.getProperty(serverName + ".jndi");
		// A missing list leaves the cache empty without an error.
		if (jndis == null)
			return;
		try {
			this.initialContext = new InitialContext();
			StringTokenizer t = new StringTokenizer(jndis, ",");
			while (t.hasMoreTokens()) {
				String jndi = t.nextToken().trim();
				try {
					this.dataSource = (DataSource) this.initialContext
							.lookup("java:/" + jndi);
					this.dataSources.put(jndi, this.dataSource);
				} catch (NamingException e) {
					Debug.out("NamingException: [" + e + "], jndi["
							+ jndi + "]");
				}
			}
		} catch (Exception e) {
			Debug.out(e);
			throw new ApplicationException(
					"initjbossDataSource Exception(asig.config.properties="
							+ PropertyManager.getPropsPath() + ")", e);
		}
	}

	/**
	 * 从数据库连接池中取出数据库连接
	 */
	protected Connection getConnection() throws ApplicationException {
		try {
			Connection conn = null;
			// In cpool mode this uses the last source found during init; in direct mode each call
			// loads the driver class and opens a new DriverManager connection.
			if (this.connectType.equalsIgnoreCase("cpool")) {
				conn = this.dataSource.getConnection();
			} else {
				Class.forName(this.driverClass);
				conn = DriverManager.getConnection(this.url, this.username,
						this.password);
			}
			return conn;
		} catch (SQLException ex) {
			Debug.out(ex);
			throw new ApplicationException(
					"getConnection() SQLException(asig.config.properties="
							+ PropertyManager.getPropsPath() + ")", ex);
		} catch (Exception e) {
			Debug.out(e);
			throw new ApplicationException(
					"getConnection() SQLException(asig.config.properties="
							+ PropertyManager.getPropsPath() + ")", e);
		}
	}

	protected Connection getConnection(String jndi) throws ApplicationException {
		try {
			// A null or empty name falls back to the default connection.
			if ((jndi == null) || (jndi.equals("")))
				return getConnection();

			// An unknown or null-valued name is looked up as java:/name, cached and served at
			// once; a failed lookup stores nothing, so a later call tries again.
			if ((this.dataSources.containsKey(jndi) == false)
					|| (this.dataSources.get(jndi) == null)) {
				ConnectionManager cm = this;
				String dsJndi = jndi;
				try {
					// Created on first need, because only the weblogic, websphere and jboss paths
					// set the context during construction.
					if (cm.initialContext == null) cm.initialContext = new InitialContext();
					cm.dataSources.put(dsJndi, (DataSource) cm.initialContext
							.lookup("java:/" + dsJndi));
				} catch (NamingException ne) {
					Debug.out(ne);
					throw new ApplicationException(
							"不能发现服务(asig.config.properties="
									+ PropertyManager.getPropsPath() + ")", ne);
				} catch (Throwable e) {
					Debug.out(e);
					throw new ApplicationException(e);
				}
				return ((DataSource) this.dataSources.get(jndi))
						.getConnection();
			}
			// Direct-mode entries are Connections; each caller gets a new one, so closing it
			// affects no other caller.
			if (!(this.dataSources.get(jndi) instanceof Connection))
				return ((DataSource) this.dataSources.get(jndi)).getConnection();
			else
				return getConnection();
		} catch (SQLException ex) {
			Debug.out(ex);
			throw new ApplicationException("getConnection(" + jndi
					+ ") SQLException(asig.config.properties="
					+ PropertyManager.getPropsPath() + ")", ex);
		} catch (Throwable e) {
			// Everything else, including the ApplicationException from the lookup above, is
			// wrapped again here with the name in the message.
			Debug.out(e);
			throw new ApplicationException("getConnection(" + jndi
					+ ") Throwable(asig.config.properties="
					+ PropertyManager.getPropsPath() + ")", e);
		}
	}
}
