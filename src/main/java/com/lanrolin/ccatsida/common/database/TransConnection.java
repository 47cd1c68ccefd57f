package com.lanrolin.ccatsida.common.database;

import com.lanrolin.ccatsida.common.exception.ApplicationException;
import com.lanrolin.ccatsida.common.log.Debug;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/** 
 * <p>Title: 
 * 基础领域层包-事务连接信息类</p>
 * <p>Description: 
 * 事务信息类，提供事务处理的自动提交许可(default=true),事务的开始，提交，回滚
 * 等相关事务操作</p>
 */


public  class TransConnection {

	/** 
	* Connection Name。
	*/
	private String connectionName = "";

	/** 
	 * 数据库 连接类实例
	 */
	private Connection dbConnection= null;

	/**
	 * 非事务模式下为true，事务开始后为false。
	 */
	protected boolean closeConnWhenDone=false;

	/**
	 * 构造器。
	 * @param connectionName 连接池的连接名称
	 */
	private TransConnection(String connectionName){
		this.connectionName = connectionName;
	}

   /**
     * 获得一个事务连接实例。
     * @return TransConnection get a transation connection
     */
	public static TransConnection getInstance(){
        TransConnection instance=new TransConnection("");
		return instance;
	}
	/**
     * 获的一个具有指定连接名称的事务连接实例。
	 * @param connectionName 连接池的连接名称
     * @return TransConnection get a transation connection
     */
	public static TransConnection getInstance(String connectionName){
        TransConnection instance=new TransConnection(connectionName);
		return instance;
	}

   /**
     * Provides an accessor method to access the database connection. 
     * If a database connection is not open, it will open one and place a reference to it in the
     * private dbConnection member variable.
     *@return Connection
	 *@throws ApplicationException Database connection failed or datasource name
	 * does not exist.
	 */
	protected Connection getConnection() throws ApplicationException {
		// A cached connection is returned as is. Its auto-commit setting and closeConnWhenDone
		// flag are left unchanged.
		if ( dbConnection != null )
		{
			return ( dbConnection );
		}
		dbConnection = ConnectionManager.getInstance().getConnection(this.connectionName);
		// A newly opened connection starts in auto-commit mode and is marked to close when done.
		setAutoCommit(true);//default
		closeConnWhenDone=true;
		return ( dbConnection );
	}
	/**
	  * 设置数据库连接的自动提交属性。
	  * @param flag 当设为true时，自动提交
	  */
	public void setAutoCommit(boolean flag) throws ApplicationException {
		try{
			// Requires dbConnection to be set first; a null connection fails here. A closed
			// connection is replaced from the same connection name before the flag is applied.
			if( dbConnection.isClosed() ){
                                dbConnection= ConnectionManager.getInstance().getConnection(this.connectionName);
			}
			dbConnection.setAutoCommit(flag);
		}catch( SQLException t){
			//如果该连接 已不可用，则关闭
			try{ dbConnection.close(); }catch(Throwable e){}
			throw new ApplicationException("不能设置 setAutoCommit", t);
		}
	}

	/**
	 * 一个事务开始。可以通过commitTrans/rollbackTrans 来提交或回滚
	 * 这里没有做什么实际性的工作，仅仅是设置都事务标志=false，以及setAutoCommit=false。
     @throws ApplicationException for some error
	 */
	public void beginTrans() throws ApplicationException{
			// The order matters: getConnection may reset auto-commit to true and closeConnWhenDone
			// to true. Both are overridden only afterwards.
			getConnection();
			setAutoCommit(false);
			closeConnWhenDone=false;
	}

	/** 
	 * 一个事务的结束, 关闭当前的连接
	 * @throws ApplicationException 关闭连接时发生错误
	 */
	public void endTrans() throws ApplicationException {
			disconnect();
	}
	/**
	  * 提交一个事务
	  */
	public void commitTrans() throws ApplicationException {
		try {
			// Requires a connection obtained earlier, through beginTrans or getConnection.
			dbConnection.commit();
		} catch (SQLException sqle){		
			throw new ApplicationException("提交事务失败", sqle);
		}
	}
	/**
	 * 回滚一个事务。
	 */
	public void rollbackTrans() throws ApplicationException {
		try {
			dbConnection.rollback();
		} catch (SQLException sqle){
			throw new ApplicationException("回滚事务失败", sqle);
		}
	}
	
	/**
     * Disconnects from the database.
     * @throws ApplicationException Closing database connection failed.
     */
	public void disconnect() throws ApplicationException{
		 try{  
			 // The name is kept. Nulling the reference lets the next getConnection open a new one
			 // under that name.
			 if( dbConnection !=null ){
			     dbConnection.close();
			     dbConnection = null;
			 }
         } catch (SQLException sqle){
             throw new ApplicationException( "关闭连接失败.", sqle ); 
         }
	}


	/**
     * 获得指定的配置数据库连接实例。
     * @param driver 数据库驱动
	 * @param url 数据库url
	 * @param userName 用户名
	 * @param password 密码
     * @return Connection
	 * @throws ApplicationException get connection error
	 */
	public Connection getConnection(String driver,String url,String userName,String password) throws ApplicationException {
		// An existing connection is returned even if driver, url or credentials differ.
		if ( dbConnection != null )
		{
			return ( dbConnection );
		}
		try{
			Class.forName(driver);
			dbConnection=DriverManager.getConnection(url,userName,password);
			setAutoCommit(true);//default
			closeConnWhenDone=true;
			return ( dbConnection );
		}catch(SQLException e){
			Debug.out(e);
			throw new ApplicationException(e);
		}catch(Exception e){
			Debug.out(e);
			throw new ApplicationException(e);
		}
	}
}
