/*
 * Runs SQL queries, updates and stored-procedure calls inside a transaction and turns their
 * results into XML replies. The core execSqlEx picks a connection, turns String[][] parameters
 * into ParamObject entries, dispatches on a type code, then commits or rolls back, and releases
 * the connection in a finally block. It picks the connection in this order: an already open direct
 * connection, then the named pool when poolName is set, otherwise a new direct connection built
 * from the stored address and credentials. Its outcome stays in instance fields (resultWrap,
 * inParam, outParam, editTotalRows, editTotalRowsList), which callers read through getters right
 * after the call. The build*Xml methods wrap that call and render a SERVICE document with EXPAND,
 * RESULTSET, OUTPUT or ERROR nodes. Statement names are first resolved to SQL text and a type code
 * through SqlLoader, with one reload if the lookup fails.
 */
package com.lanrolin.asig.database;

import com.lanrolin.asig.common.AsigConstant;
import com.lanrolin.asig.common.CommonFun;
import com.lanrolin.asig.common.MyLog;
import com.lanrolin.asig.common.XmlStrParser;
import com.lanrolin.ccatsida.common.database.CommonRecord;
import com.lanrolin.ccatsida.common.database.DAOFactory;
import com.lanrolin.ccatsida.common.database.DataBaseDAO;
import com.lanrolin.ccatsida.common.database.ParamObject;
import com.lanrolin.ccatsida.common.database.ResultWrap;
import com.lanrolin.ccatsida.common.database.TransConnection;
import com.lanrolin.ccatsida.common.exception.ApplicationException;
import com.lanrolin.ccatsida.common.system.SqlLoader;
import com.lanrolin.ccatsida.common.util.StringUtils;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * DB 事务操作类. <br>
 * 通过连接池或直接连接(IP,端口,实例,用户,密码)执行数据库操作. <br>
 * 能够执行的操作:sql（select,update）,存储过程 <br>
 */
public class DbOptBase {
	/**
	 * Sql查询
	 */
	public static final String 		SQL_SELECT = "1";
	/**
	 * Sql更新
	 */
	public static final String 		SQL_UPDATE = "2";
	/**
	 * 存储过程调用
	 */
	public static final String 		SQL_PROCEDURE = "3";
	/**
	 * ORACLE 分页查询sql语句
	 */
	public static final String 		SQL_SELECT_ORA= "10";

	/**
	 * Result set of the latest select, or of a procedure's cursor output; execSqlEx sets it back
	 * to null at the start of every call.
	 */
	private ResultWrap			resultWrap;
	/**
	 * Parameters of the latest call, keyed by Integer position starting at 1, each a ParamObject;
	 * buildInParams rebuilds it on every execSqlEx call.
	 */
	private Hashtable 			inParam;
	/**
	 * Values returned by the latest procedure call, keyed by parameter name; each execSqlEx call
	 * starts it as an empty table.
	 */
	private Hashtable 			outParam;
	private String 				poolName;		//数据库连接池名
	private String 				dbType;
	/**
	 * Row count of the latest DML statement; for an XML batch it holds the count of the last
	 * statement run.
	 */
	private int 				editTotalRows;
	private Properties 			editTotalRowsList;	//保存 XML 描述的  DML 语句的影响行数
	/**
	 * Bit mask tested by log(). The no-argument constructor sets 65535 (the low 16 bits); the
	 * six-argument constructor leaves it at 0, so there only level-0 messages pass.
	 */
	private int					logLevel; 			//日志控制
	private String 				dbIP = "";
	private String 				dbPort = "";
	private String 				dbInstance = "";
	private String 				dbUserName = "";
	private String 				dbPasswd = "";
	/**
	 * Connection opened by connectDirect; directConnected marks it as usable, and disconnectDirect
	 * clears both.
	 */
	private TransConnection 	directConnection = null;
	private boolean				directConnected = false;
	
	
	/**
	 * Prepares for direct JDBC connections. poolName stays null here, so execSqlEx falls through
	 * to connectDirect, and dbType must be a name that getDriverClass and buildJdbcUrl accept,
	 * such as oracle or SYBASE.
	 */
	public DbOptBase( 	String dbIP, 
						String dbPort, 
						String dbInstance, 
						String dbUserName, 
						String dbPasswd, 
						String dbType )
	{
		this.dbIP		= dbIP;
		this.dbPort		= dbPort;
		this.dbInstance	= dbInstance;
		this.dbUserName	= dbUserName;
		this.dbPasswd	= dbPasswd;
		this.dbType		= dbType;
	}
	
	/**
	 * 初始化
	 */
	public DbOptBase( ) {
		// dbType stays null here. With an empty poolName, execSqlEx would try a direct connection,
		// and getDriverClass throws for a null type, so setPoolName is needed before use.
		resultWrap 			= null;
		inParam 			= null;
		outParam 			= null;
		poolName 			= "";
		editTotalRows 		= 0;
		editTotalRowsList 	= null;
		logLevel 			= 65535;
	}

	/**
	 * 拷贝构造
	 * @param src
	 */
	public DbOptBase( DbOptBase src ) {
		// The Hashtables, the Properties and the ResultWrap are shared by reference. The next
		// execSqlEx on either object assigns new instances to its own fields and leaves the
		// other's alone. directConnection and directConnected are not copied, so the copy starts
		// unconnected.
		resultWrap 			= src.getResultWrap();
		inParam 			= src.getInParam();
		outParam 			= src.getOutParam();
		poolName 			= src.getPoolName();
		dbType				= src.dbType;
		editTotalRows 		= src.getEditTotalRows();
		editTotalRowsList 	= src.getEditTotalRowsList();
		logLevel 			= src.getLogLevel();
		dbIP				= src.dbIP;
		dbPort				= src.dbPort;
		dbInstance			= src.dbInstance;
		dbUserName			= src.dbUserName;
		dbPasswd			= src.dbPasswd;
		dbType				= src.dbType;
	}

	/**
	 * SQL语句查询或更新或存储过程
	 * @param sql					要执行的sql的名字
	 * @param params				SQL参数的 String 型数组
	 * @return						成功返回非负整数(0:查询或存储过程;2:更新);负数:失败
	 * @throws ApplicationException
	 */
	public int execSql(String sql, String[][] params ) throws ApplicationException {
		// Integer.MAX_VALUE as startRow and 1 as maxRows are the values every non-paging overload
		// in this class passes down.
		return execSql( 	sql, 
				params, 
				Integer.MAX_VALUE, 
				1 );
	}

	/**
	 * SQL语句查询或更新或存储过程(支持分页)
	 * @param sql					要执行的sql的名字
	 * @param params				SQL参数的 String 型数组
	 * @param startRow				起始行号
	 * @param maxRows				取数据行数
	 * @return						成功返回非负整数(0:查询或存储过程;2:更新);负数:失败
	 * @throws ApplicationException
	 */
	public int execSql( String sql, String[][] params, int startRow, int maxRows ) throws ApplicationException{
		String szSql = "";
		String szSqlType = "";

		//获取SQL字符串
		try {
			// The name is resolved to SQL text and to a type code that is compared with the SQL_*
			// constants. On any exception the loader reloads that one name and tries once more.
			szSql = SqlLoader.getInstance().getCommand(sql);
			szSqlType = SqlLoader.getInstance().getSQLType(sql);
		} catch (Exception e){
			try {
				SqlLoader.getInstance().reLoadSql(sql);
				szSql = SqlLoader.getInstance().getCommand(sql);
				szSqlType = SqlLoader.getInstance().getSQLType(sql);
			} catch ( Exception e1 ){
			}
		}

		// If both lookups failed, szSql is still the empty string it started as, so the
		// configuration error code is returned before any connection is opened.
		if( szSql.equals("") ){
			return AsigConstant.R_ERRORCONFIG;
		}
		return execSqlEx( 	szSql, 
				szSqlType, 
				params, 
				startRow, 
				maxRows );
	}

	/**
	 * 根据 String 型参数执行SQL语句(不支持分页)
	 * @param szSql					要执行的sql
	 * @param szSqlType				sql类型
	 * @param params				SQL参数的 String 型数组
	 * @return						成功返回非负整数(0:查询或存储过程;2:更新);负数:失败
	 * @throws ApplicationException
	 */
	public int execSqlEx( String szSql, String szSqlType, String[][] params) throws ApplicationException{
		// Non-paging form with the same return codes as the five-argument execSqlEx.
		return execSqlEx( 	szSql, 
				szSqlType, 
				params, 
				Integer.MAX_VALUE, 
				1 );
	}
	
	/**
	 * Each row is {name, type, tag, value}, and type and tag must parse as int. Example:
	 * {"ID","12","0","abc"} has type 12 (java.sql.Types.VARCHAR) and becomes ParamObject("ID",
	 * VARCHAR, 0, "abc") under key 1. The method also replaces this.inParam, and a null params
	 * gives an empty table.
	 */
	private Hashtable buildInParams( String[][] params ) throws ApplicationException{
		this.inParam = new Hashtable();
		int paramNum = (params == null) ? 0 : params.length;
		int nIdx = 0;
		for ( nIdx = 0; nIdx < paramNum; nIdx++ ) 
		{
			String param[] = params[nIdx];
			
			String 	name= "";
			int 	type= 0;
			int 	tag	= 0;
			try {
				name = param[0];
				type = Integer.parseInt( param[1] );
				tag  = Integer.parseInt( param[2] );
			} catch ( Exception e ) {
				// The message gives the total count and the 1-based position of the row. A row
				// with fewer than three entries also ends up here, through the array index
				// exception.
				throw new ApplicationException( "SQL参数错误,共" + params.length + "个参数,这是第" + ( nIdx + 1 ) + "个,异常是:" + e.toString() );
			}
			
			Object value = null;
			switch(type) {
				// A cursor has no input value, so the tag is forced to 1 whatever the row said.
				// The type stays -10, which the output loops in execSqlEx and buildProcedureXml
				// test for.
				case -10: // 游标类型, 只作输出参数
					tag = 1;
					value = null;
					break;
				 
				// DATE and TIME values are sent as TIMESTAMP, so the text must fit
				// Timestamp.valueOf (yyyy-mm-dd hh:mm:ss with an optional fraction). An empty
				// string gives a null value; a date without a time part throws and is reported
				// here.
				case java.sql.Types.DATE:
				case java.sql.Types.TIME:
					try {
						type = java.sql.Types.TIMESTAMP;
						value = param[3].equals("") ? null : Timestamp.valueOf(param[3]);
					} catch ( Exception e ) {
						throw new ApplicationException( "SQL参数错误,共" + params.length + "个参数,这是第" + ( nIdx + 1 ) + "个,异常是:" + e.toString() );
					}
					break;

				case java.sql.Types.CHAR:
				case java.sql.Types.VARCHAR:
				// Every other code, TIMESTAMP itself included, is sent as VARCHAR with the raw
				// string. A row without a fourth entry fails here.
				default :
					type = java.sql.Types.VARCHAR;
					try {
						value = param[3];
					} catch ( Exception e ) {
						throw new ApplicationException( "SQL参数错误,共" + params.length + "个参数,这是第" + ( nIdx + 1 ) + "个,异常是:" + e.toString() );
					}
					break;
			}
			
			try {
				// Keys run from 1 to n with no gaps; the loops over inParam.size() in execSqlEx
				// and buildProcedureXml depend on that.
				inParam.put( new Integer( nIdx + 1 ), new ParamObject( name, type, tag, value ) );
			} catch ( Exception e ) {
				throw new ApplicationException( "SQL参数错误,共" + params.length + "个参数,这是第" + ( nIdx + 1 ) + "个,异常是:" + e.toString() );
			}
		}
		return inParam;
	}

	/**
	 * 执行sql的核心函数
	 * @param szSql					要执行的sql
	 * @param szSqlType				sql类型
	 * @param params				SQL参数的 String 型数组
	 * @param startRow				起始行号
	 * @param maxRows				取数据行数
	 * @return						成功返回非负整数(0:查询或存储过程;2:更新);负数:失败
	 * @throws ApplicationException
	 */
	public synchronized int execSqlEx(	String szSql, 
			String szSqlType, 
			String[][] params, 
			int startRow, 
			int maxRows ) throws ApplicationException {
		DataBaseDAO dao = null;
		TransConnection conn = null;

		// Each call first resets the result fields, so nothing from an earlier call is left
		// behind. The parameters are built before szSql is checked, so a malformed parameter row
		// throws rather than returning -1 or -2.
		outParam = new Hashtable();
		resultWrap = null;
		editTotalRows = 0;
		editTotalRowsList = new Properties();
		inParam = buildInParams( params );
		// Return codes: -1 for null SQL, -2 for empty SQL, -3 for an unknown type or an unusable
		// XML batch, 0 for a select or procedure, 2 for an update.
		if( szSql == null ){
			return -1;
		}
		if( szSql.equals("") ){
			return -2;
		}

		try {
			// An open direct connection is reused first. Otherwise a non-empty poolName selects
			// the pool, and only then is a new direct connection made.
			if ( directConnected ) {
				conn = directConnection;
			} else
				if ( poolName != null  &&  !poolName.equals("") ) {
					conn = openConnection();
				} else {
					connectDirect();
					conn = directConnection;
				}
			// Every statement of this call, each entry of an XML batch included, runs in this one
			// transaction and is committed together.
			conn.beginTrans();
			dao = DAOFactory.getDAOFactory().createCommonDAO( conn, dbType );
			//select
			if ( szSqlType.equals(SQL_SELECT) ) {
				// SQL_SELECT and SQL_SELECT_ORA both page with startRow and maxRows; the second
				// uses queryResultSQLPageEx with an empty second argument.
				resultWrap = dao.queryResultSQLPage( szSql, inParam, startRow, maxRows );
			}
			else
				if ( szSqlType.equals( SQL_SELECT_ORA ) ) {
					resultWrap = dao.queryResultSQLPageEx( szSql, "", inParam, startRow, maxRows );
				}
				else {
					//update
					if ( szSqlType.equals(SQL_UPDATE) ) {
						// Text whose first 14 characters equal <?xml version= (ignoring case) is a
						// batch. Each SQLS\SQL node's CONTENT runs with the same inParam, and its
						// row count is stored under the node's NAME, so a repeated NAME keeps only
						// the later count.
						if( szSql.length() > 14 && szSql.substring(0, 14).equalsIgnoreCase("<?xml version=") ){
							XmlStrParser xmlStrParser = new XmlStrParser();
							int ret = xmlStrParser.openFromString(szSql);
							if ( ret < 0 ){
								log( AsigConstant.LOG_DEBUG, "execSqlEx("+szSql+") fail." );
								// The early -3 returns commit an empty transaction, and the
								// finally block still releases the connection.
								conn.commitTrans();
								return -3;
							}
							xmlStrParser.getNodeList( "SQLS\\SQL" );
							int iTotalNode = xmlStrParser.getTotalNode();
							if ( iTotalNode <= 0 ){
								log( AsigConstant.LOG_DEBUG, "execSqlEx("+szSql+") fail." );
								conn.commitTrans();
								return -3;
							}
							xmlStrParser.getElement(0);
							for(int iIdx = 0; iIdx < iTotalNode; iIdx++){
								xmlStrParser.getElement(iIdx);
								String szName = xmlStrParser.getKey("NAME");
								String szContent = xmlStrParser.getKey("CONTENT");
								editTotalRows = dao.executeSQL( szContent, inParam );
								editTotalRowsList.setProperty( szName, CommonFun.toString(editTotalRows) );
							}
						} else {
							editTotalRows = dao.executeSQL( szSql, inParam );
							// A single statement's count goes under the key OnlyUpdate, which
							// buildUpdateXml renders as an EXPAND node without a NAME.
							editTotalRowsList.setProperty( "OnlyUpdate", CommonFun.toString(editTotalRows) );
						}
						conn.commitTrans();
						// An update returns here, before the output-parameter pass further down;
						// the finally block still runs.
						return 2;
					}
					else {
						//procedure
						if ( szSqlType.equals(SQL_PROCEDURE) ) {
							// For a procedure, szSql holds the call text, and the output values
							// come back keyed by parameter name.
							outParam = dao.queryHashtableSetPage( szSql, inParam, startRow, maxRows );
						}
						else {
							conn.commitTrans();
							return -3;
						}

					}
				}
			conn.commitTrans();
		} catch ( ApplicationException  e ) {
			try{
				conn.rollbackTrans();
			}
			catch (Throwable e1) {
				//直接throw e;
			}
			throw e;
		}
		catch (Throwable e) {
			try{
				conn.rollbackTrans();
			}
			catch (ApplicationException e1) {
				throw new ApplicationException("两个异常:\r\n\t" + "第一个异常[" + e.toString() + "];\r\n\t" + "第二个异常[" + e1.toString() + "](rollbackTrans Exception)." , e);
			}
			catch (Exception e1) {
				throw new ApplicationException("两个异常:\r\n\t" + "第一个异常[" + e.toString() + "];\r\n\t" + "第二个异常[" + e1.toString() + "](rollbackTrans Exception)." , e);
			}
			throw new ApplicationException(e);
		} finally {
			// A pooled connection is handed back on each call. A direct connection is closed and
			// its flag cleared, so the next call connects again.
			if ( !directConnected ) {
				if ( conn != null ) conn.disconnect();
			}
			else {
				disconnectDirect();
			}
		}

		try{
			// 保存 PROCEDURE 输出参数值
			ParamObject paramData = null;

			// After a procedure, the last cursor-typed output parameter in position order becomes
			// resultWrap, so getResultWrap returns it. A cursor name absent from outParam sets
			// resultWrap to null.
			if(szSqlType.equals(SQL_PROCEDURE)){
				for(int i = 1; i <= inParam.size(); i++) {
					paramData = (ParamObject)inParam.get( new Integer(i) );
					switch(paramData.getTag()) {
					case 1:
					case 2:
						switch(paramData.getType()){
						case -10:
							// 取游标结果集
							resultWrap = (ResultWrap)outParam.get(paramData.getName());
							break;

						default :
							break;
						}
						break;

					default:
						break;
					}
				}
			}
		}
		catch ( Exception e ) {
			throw new ApplicationException( e );
		}

		return 	0;
	}
	
	
	/**
	 * Builds the String[][] that buildInParams expects from XML of the form paramset\param,
	 * reading the keys name, type, tag and value. Null, empty or unparsable input gives a 0-by-0
	 * array, which runs the statement with no parameters.
	 */
	public static String[][] toSqlParamFromString( String szParam ){
		XmlStrParser xmlStrParser = new XmlStrParser();
		String[][] result;
		if(szParam == null)
			return new String[0][0]; 

		if(szParam.equals(""))
			return new String[0][0];

		int iRet = xmlStrParser.openFromString(szParam);
		if (iRet < 0){
			MyLog.getInstance().log( AsigConstant.LOG_DEBUG, "toSqlParamFromString("+szParam+") fail." );
			return new String[0][0];
		}

		xmlStrParser.getNodeList("paramset\\param");
		int iTotalNode = xmlStrParser.getTotalNode();
		if ( iTotalNode > 0 ){
			xmlStrParser.getElement(0);
			result = new String[iTotalNode][4];
		}
		else{
			result = new String[0][0];
		}

		for(int iIdx = 0; iIdx < iTotalNode; iIdx++){
			xmlStrParser.getElement(iIdx);
			result[iIdx][0] = xmlStrParser.getKey("name");
			// Only the tag is normalised here; the type is kept as text and is parsed later by
			// Integer.parseInt in buildInParams.
			result[iIdx][1] = xmlStrParser.getKey("type");
			result[iIdx][2] = xmlStrParser.getKey("tag");
			// 不认识的 tag 按 0 处理
			if( !( result[iIdx][2].equals( CommonFun.toString( 0 ) )
					|| result[iIdx][2].equals( CommonFun.toString( 2 ) )
					|| result[iIdx][2].equals( CommonFun.toString( 1 ) )
					|| result[iIdx][2].equals( CommonFun.toString( 3 ) ) ) ){
				result[iIdx][2] = CommonFun.toString( 0 );
			}
			result[iIdx][3] = xmlStrParser.getKey("value");
		}
		return result;
	}

	/**
	 * 获取操作影响行数（DML操作）
	 * @return int 操作影响行数
	 */
	public int getEditTotalRows() {
		return editTotalRows;
	}

	/**
	 * 获取执行sql语句的参数数组
	 * @return Hashtable 执行sql语句的参数数组
	 */
	public Hashtable getInParam() {
		return inParam;
	}

	/**
	 * 获取输出参数
	 * @return Hashtable  输出参数
	 */
	public Hashtable getOutParam() {
		return outParam;
	}

	/**
	 * 获取连接数据库连接的名字
	 * @return String  连接数据库连接的名字
	 */
	public String getPoolName() {
		return poolName;
	}

	/**
	 * 获取执行结果集
	 * @return ResultWrap  执行结果集
	 */
	public ResultWrap getResultWrap() {
		return resultWrap;
	}

	/**
	 * 设置连接数据库连接的名字
	 * @param poolName  连接数据库连接的名字
	 */
	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}

	/**
	 * 获取数据库类型
	 * @return String  数据库类型
	 */
	public String getDbType() {
		return dbType;
	}

	/**
	 * 设置数据库类型
	 * @param dbType  数据库类型
	 */
	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	/**
	 * 获取 XML 描述的 DML 语句的影响行数
	 * @return Properties XML 描述的 DML 语句的影响行数
	 */
	public Properties getEditTotalRowsList(){
		return this.editTotalRowsList;
	}

	/**
	 * 日志
	 * @param level            日志控制
	 * @param  szMsg           需要记入日志的内容
	 */
	protected void log(int level, String szMsg)
	{
		// A message passes when every bit of level is set in logLevel, or when level is 0.
		// Example: with logLevel 5, level 4 passes (5 & 4 = 4) but level 2 does not (5 & 2 = 0).
		if( ( (this.logLevel & level) == level ) || level == 0 ){
			MyLog.getInstance().log( 0, level, "DbOptBase", szMsg );
		}
	}

	/**
	 * 日志
	 * @param level            日志控制
	 * @param  OptExc          需要记入日志的异常
	 * @param  szMsg           需要记入日志的内容
	 */
	protected void log(int level, Throwable OptExc, String szMsg)
	{
		// The exception text follows the message on a new line, in parentheses.
		log( level, szMsg + "\r\n(异常:" + OptExc.toString() + ")" );
	}

	/**
	 * 获取日志控制
	 * @return int 日志控制
	 */
	public int getLogLevel()
	{
		return logLevel;
	}

	/**
	 * 设置日志控制
	 */
	public void setLogLevel(int logLevel)
	{
		this.logLevel = logLevel;
	}

	/**
	 *执行 SqlType = 1(SQL_SELECT) 的 Sql 语句( Sql 语句不能包含参数 ),返回执行结果的 Xml.
	 * @param szSql	执行的 Sql 语句（不能包含参数）
	 * @param sziLog	日志(未使用)
	 * @return String	执行结果的Xml
	 */
	public String executeQuery( String szSql, StringBuffer sziLog){

		// Runs without paging and with no parameters; this path neither reads nor writes the
		// StringBuffer.
		return executeQueryEx( szSql, Integer.MAX_VALUE, 1, sziLog );
	}

	
	public String executeQueryEx( String szSql, int startRow, int maxRows, StringBuffer szOLog )
	{
		// szOLog is not used here. The text runs as SQL_SELECT with an empty parameter array, so
		// it must contain no placeholders.
		return buildQueryXml(szSql, SQL_SELECT, new String[0][0], startRow, maxRows);
	}
	
	public String executeQueryOra(String szSql, int startRow, int maxRows, StringBuffer szOLog )
	{
		// Same as executeQueryEx, except that the query runs as SQL_SELECT_ORA through the DAO's
		// queryResultSQLPageEx.
		return buildQueryXml(szSql, SQL_SELECT_ORA, new String[0][0], startRow, maxRows);
	}

	/**
	 *功能:执行 SqlType = 2(SQL_UPDATE) 的 Sql 语句( Sql 语句不能包含参数 ).<br>
	 *返回值: 执行结果的Xml, 影响行数写在 EXPAND 节点中.
	 @param szSql                Sql 语句
	 @param szOLog               日志(未使用)
	 @return  执行结果的Xml
	 */
	public String executeUpdate( String szSql, StringBuffer szOLog ){
		return buildUpdateXml( szSql, new String[0][0] );
	}

	/**
	 * The reply is a SERVICE document in every case: EXPAND nodes with row counts on success,
	 * buildErrorXml's document on a negative code, or an ERROR node when execSqlEx throws.
	 */
	private String buildUpdateXml( String szSql, String[][] params ){
		log( AsigConstant.LOG_FUN, "executeUpdate(" + szSql + ") begin..." );
		StringBuffer result = new StringBuffer();
		try {
			result.append( "<?xml version=\"1.0\"  encoding=\"GBK\"?>" );
			result.append("\n");
			result.append("<SERVICE>");

			int nRet = execSqlEx( 	szSql 	, 
					SQL_UPDATE		,
					params			);
			if ( nRet < 0 ) {
				log( AsigConstant.LOG_DEBUG, "executeUpdate(" + szSql + ") fail..." );			
				return buildErrorXml( "executeUpdate(" + szSql + ") fail" );
			}

			// Properties is a Hashtable, so the EXPAND nodes of an XML batch come out in hash
			// order, not in the order the statements ran.
			Properties list = getEditTotalRowsList();
			if(list != null){
				Set keySet = list.keySet();
				for ( Iterator iter = keySet.iterator(); iter.hasNext(); ) 
				{
					String szName = iter.next().toString();
					String szRows = list.getProperty( szName );
					if(szName.equals("OnlyUpdate")){
						result.append( "<EXPAND TOTALROWS = \"" + szRows + "\"  />" );
					}else{
						result.append( "<EXPAND TOTALROWS = \"" + szRows + "\" NAME = \"" + szName + "\" />" );
					}
				}
			}
		}
		catch ( ApplicationException e ){
			// The partial output is thrown away, so the reply holds only the escaped error text.
			result = new StringBuffer();
			result.append( "<?xml version=\"1.0\"  encoding=\"GBK\"?>" );
			result.append("\n");
			result.append("<SERVICE>");
			result.append( "<ERROR MESSAGE=\"" + StringUtils.escapeForXML(StringUtils.nullToEmptyOfStr(e.toString() + "[" + e.getMessage() + "]")) + "\"/>" );
		}
		result.append("</SERVICE>");
		log( AsigConstant.LOG_DEBUG, "executeUpdate(" + szSql + ") return." );
		return result.toString();
	}

	/**
	 *功能:执行 SqlType = 3(SQL_PROCEDURE) 的存储过程调用.
	 */
	public String executeProcedure(String szProcedureName, String[][] szaParamList, StringBuffer szOLog )
	{
		return executeProcedureEx(szProcedureName, szaParamList, Integer.MAX_VALUE, 1, szOLog );
	}

	/**
	 *功能:执行 SqlType = 3(SQL_PROCEDURE) 的存储过程调用[支持分页].<br>
	 *游标输出参数以 RESULTSET 节点返回, 其他输出参数以 OUTPUT 节点返回.
	 @param szProcedureName      Procedure名字
	 @param szaParamList         参数列表( 每项: 参数名, 类型, 输入输出标志, 值 )
	 @param iBeginLine           开始行号
	 @param iCount               游标输出行数
	 @param szOLog               日志(未使用)
	 @return                     Xml形式的输出.

	 */
	public String executeProcedureEx( 	String szProcedureName, 
			String[][] szaParamList, 
			int iBeginLine, 
			int iCount, 
			StringBuffer szOLog )
	{
		return buildProcedureXml(szProcedureName, szaParamList, iBeginLine, iCount);
	}

	private String buildProcedureXml( String szProcedureName, String[][] szaParamList, int iBeginLine, int iCount ){
		log( AsigConstant.LOG_FUN, "executeProcedure(" + szProcedureName + ") begin..." );	
		StringBuffer result = new StringBuffer();
		try {
			result.append( "<?xml version=\"1.0\"  encoding=\"GBK\"?>" );
			result.append("\n");
			result.append("<SERVICE>");
			int nRet = execSqlEx( szProcedureName, SQL_PROCEDURE, szaParamList, iBeginLine, iCount );
			if ( nRet < 0 ) {
				log( AsigConstant.LOG_DEBUG, "executeProcedure(" + szaParamList + ") fail." );			
				return buildErrorXml( "executeProcedure(" + szProcedureName + ") fail" );
			}

			// These are the tables left by the execSqlEx call just above, and positions 1..n
			// follow szaParamList's row order.
			Hashtable inParam = getInParam();
			Hashtable outParam = getOutParam();

			int iSwitchTime = 0; 	//若有多个游标则第二个以后不写总记录数

			int i = 1;
			for( ; i <= inParam.size(); i++ ){
				ParamObject paramData = (ParamObject)inParam.get( new Integer(i) );
				switch( paramData.getTag() ) {
				case 1:
				case 2:
					switch( paramData.getType() ) {
					case -10: // 是游标类型
						// A cursor absent from outParam produces no node at all. Only the first
						// cursor found gets an EXPAND node; for cursors A and B the output is
						// EXPAND for A, then RESULTSET A and RESULTSET B.
						if( outParam.get( paramData.getName() ) != null ){
							ResultWrap resultWrap = (ResultWrap)outParam.get( paramData.getName() );
							if ( iSwitchTime == 0 ) {
								result.append( "<EXPAND TOTALROWS=\"" + resultWrap.getrsTotalrows() + "\"" + " NAME = \"" + paramData.getName() + "\" />" );
							}
							iSwitchTime++;
							result.append("<RESULTSET NAME = \"" + paramData.getName() + "\""
									+ "  ROWCOUNT = \"" + resultWrap.getrsTotalrows() + "\">"
									+ "<FIELDS>");
							List list = resultWrap.getMetaData();
							for( int j = 0; j < list.size(); j++ ){
								result.append( "<FIELD NAME=\""+ list.get(j).toString().toUpperCase() + "\"/>" );
							}
							result.append("</FIELDS>");
							if( resultWrap.length() > 0 ){
								int iColCount = 0;
								CommonRecord rdOneRow = resultWrap.getRecord(0);
								// The column count is taken from the first row and applied to
								// every row, the same as in buildResultSetXml.
								iColCount = rdOneRow.getFieldCount();
								result.append("<ROWDATA>");
								for( int iRowIdx = 0; iRowIdx < resultWrap.length(); iRowIdx++ ){
									rdOneRow = resultWrap.getRecord(iRowIdx);
									result.append("<ROW");
									try {
										for(int iColIdx = 0; iColIdx < iColCount; iColIdx++){
											result.append(" " + rdOneRow.getColName(iColIdx+1).toUpperCase() + "=\"" + StringUtils.escapeForXML(StringUtils.nullToEmptyOfObject(rdOneRow.getValue(iColIdx+1))) + "\"");
										}
									}
									catch (Exception e2){
										// A failure reading any column aborts the whole reply; the
										// outer catch turns it into an ERROR node.
										throw new ApplicationException("取结果失败,可能是因为有同名的列.", e2);
									}
									result.append( "/>" );
								}
								result.append("</ROWDATA>");
							}
							result.append("</RESULTSET>");
						}
						break;

					default :
						Object obj = outParam.get( paramData.getName() );
						String szTmp;
						// Only DATE and TIME inputs become TIMESTAMP in buildInParams, so this
						// branch covers those. The returned text is parsed with
						// yyyy-MM-dd.HH.mm.ss.S and written out as yyyy-MM-dd HH:mm:ss. Text in
						// another shape throws ParseException and turns the reply into an ERROR
						// node.
						if( paramData.getType() == java.sql.Types.TIMESTAMP ){ // 日期
							if(obj == null)
								szTmp = "";
							else{
								szTmp = obj.toString();
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd.HH.mm.ss.S");
								java.util.Date dateTmp = sdf.parse(szTmp);
								sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								szTmp = sdf.format(dateTmp);
							}
						}else{
							szTmp = StringUtils.nullToEmptyOfObject( obj );
						}
						result.append( "<OUTPUT NAME=\"" + paramData.getName() + "\" VALUE=\"" + StringUtils.escapeForXML(szTmp) + "\"/>" );
						break;
					}
					break;

				default:
					break;
				}
			}
		} catch ( Exception e ) {
			// This catch takes every Exception, so parse errors and runtime failures also end as
			// an ERROR node; printStackTrace writes the stack trace to standard error.
			e.printStackTrace();
			result = new StringBuffer();
			result.append( "<?xml version=\"1.0\"  encoding=\"GBK\"?>" );
			result.append("\n");
			result.append("<SERVICE>");
			result.append( "<ERROR MESSAGE=\"" + StringUtils.escapeForXML(StringUtils.nullToEmptyOfStr(e.toString() + "[" + e.getMessage() + "]")) + "\"/>" );
		}
		result.append("</SERVICE>");
		log( AsigConstant.LOG_DEBUG, "executeProcedure(" + szProcedureName + ") return." );
		return result.toString();
	}

	/**
	 *功能:执行根据SQL的类型(select,update,procedure)自动选择执行方法.select:executeQuery,update:executeUpdate,procedure:executeProcedure.<br>
	 *参数:szSqlName,getCommand的参数.<br>
	 @param szSqlName            getCommand的参数.
	 @param szOLog               返回值,记录错误信息
	 @return  根据不同情况按相应的Xml格式返回.
	 */
	public String executeSql(String szSqlName, StringBuffer szOLog )
	{
		// Runs the named statement with an empty parameter array; szOLog receives the error text
		// if the name cannot be resolved.
		return executeSql(szSqlName, new String[0][0], szOLog);
	}
	
	/**
	 *功能:执行根据SQL的类型(select,update,procedure)自动选择执行方法.select:executeQuery,update:executeUpdate,procedure:executeProcedure.<br>
	 *参数:szSqlName,getCommand的参数.<br>
	 szaParamList,根据不同的执行方法参数意义不同.<br>
	 @param szSqlName               getCommand的参数.
	 @param szaParamList            根据不同的执行方法参数意义不同.
	 @param szOLog                  返回值,记录错误信息
	 @return  根据不同情况按相应的Xml格式返回.
	 */
	public String executeSql(String szSqlName, String[][] szaParamList, StringBuffer szOLog )
	{
		return executeSqlEx(szSqlName, szaParamList, Integer.MAX_VALUE, 1, szOLog);
	}

	/**
	 *功能:执行根据SQL的类型(select,update,procedure)自动选择执行方法.select:executeQueryEx,update:executeUpdate,procedure:executeProcedureEx.<br>
	 *参数:szSqlName,getCommand的参数.<br>
	 szaParamList:根据不同的执行方法参数意义不同.<br>
	 iBeginLine:相当于executeQueryEx的参数iBeginLine和executeProcedureEx的参数iBeginLine.<br>
	 iCount:相当于executeQueryEx的参数iCount和executeProcedureEx的参数iCount.<br>
	 */
	public String executeSqlEx( 	String szSqlName, 
			String[][] szaParamList, 
			int iBeginLine, 
			int iCount, 
			StringBuffer szOLog )
			{
		return buildSqlXml(szSqlName, szaParamList, iBeginLine, iCount, szOLog);
			}

	/**
	 * Resolves the name the same way execSql does, with one reload on failure, then hands the SQL
	 * text to the builder for its type. SQL_UPDATE ignores the paging arguments.
	 */
	private String buildSqlXml( 	String szSqlName, 
			String[][] szaParamList, 
			int iBeginLine, 
			int iCount, 
			StringBuffer szOLog )
			{
		log( AsigConstant.LOG_FUN, "executeSql(" + szSqlName + ") begin ..." );			
		String szSql = "";
		String szSqlType = "";

		//获取SQL字符串
		try {
			szSql = SqlLoader.getInstance().getCommand(szSqlName);
			szSqlType = SqlLoader.getInstance().getSQLType(szSqlName);
		} catch (Exception e){
			try {
				SqlLoader.getInstance().reLoadSql(szSqlName);
				szSql = SqlLoader.getInstance().getCommand(szSqlName);
				szSqlType = SqlLoader.getInstance().getSQLType(szSqlName);
			} catch ( Exception e1 ){
			}
		}

		if( szSql.equals("") ){
			String szErrMsg = "getCommand(" + szSqlName + ") fail";
			// 已有错误信息时用 ";" 分隔
			if ( szOLog.length() > 0 ) {
				szOLog.append( ";" );
			}
			// szOLog must not be null here. The ERROR node repeats everything it holds, earlier
			// messages included.
			szOLog.append( szErrMsg );
			StringBuffer result = new StringBuffer();
			result.append( "<?xml version=\"1.0\"  encoding=\"GBK\"?>" );
			result.append("\n");
			result.append("<SERVICE>");
			result.append( "<ERROR MESSAGE=\"" + StringUtils.escapeForXML(szOLog.toString()) + "\"/>" );
			result.append("</SERVICE>");
			log( AsigConstant.LOG_DEBUG, "executeSql(" + szSqlName + ") return." );
			return result.toString(); 
		}

		// The resolved type and SQL text are logged at debug level before dispatch.
		log( AsigConstant.LOG_DEBUG, "executeSql(" + szSqlName + "), " 
				+ "szSqlType = " + szSqlType
				+ ",szSql = " + szSql );

		if( szSqlType.equals( SQL_SELECT ) || szSqlType.equals( SQL_SELECT_ORA ) ){
			return buildQueryXml( szSql, szSqlType, szaParamList, iBeginLine, iCount );
		}else if( szSqlType.equals( SQL_UPDATE ) ){
			return buildUpdateXml( szSql, szaParamList );		
		}else if( szSqlType.equals( SQL_PROCEDURE ) ){
			return buildProcedureXml( szSql, szaParamList, iBeginLine, iCount );
		}else{
			// An unrecognised type code gives an ERROR naming the type and the SQL text, instead
			// of throwing.
			log( AsigConstant.LOG_DEBUG, "executeSql(" + szSqlName + ") " +  " fail, szSqlType = " + szSqlType+",szSql = "+szSql );
			StringBuffer result = new StringBuffer();
			result.append( "<?xml version=\"1.0\"  encoding=\"GBK\"?>" );
			result.append("\n");
			result.append("<SERVICE>");
			result.append( "<ERROR MESSAGE=\"" + StringUtils.escapeForXML(("sqlType = " + szSqlType+",sql = "+szSql)) + "\"/>" );
			result.append("</SERVICE>");
			log( AsigConstant.LOG_DEBUG, "executeSql(" + szSqlName + ") return." );
			return result.toString();
		}
			}

	/**
	 * Handles both a single query and an XML batch of queries, and renders each result set through
	 * buildResultSetXml.
	 */
	private String buildQueryXml( String szSql, String szSqlType, String[][] szaParamList, int iBeginLine, int iCount ){
		log( AsigConstant.LOG_FUN, "executeQuery(" + szSql + ") begin..." );
		StringBuffer result = new StringBuffer();
		try {
			result.append( "<?xml version=\"1.0\"  encoding=\"GBK\"?>" );
			result.append("\n");
			result.append("<SERVICE>");
			int nRet = 0;
			if( szSql.length() > 14 && szSql.substring(0, 14).equalsIgnoreCase("<?xml version=") ){
				XmlStrParser xmlStrParser = new XmlStrParser();
				int ret = xmlStrParser.openFromString(szSql);
				if ( ret < 0 ){
					log( AsigConstant.LOG_DEBUG, "executeQuery(" + szSql + ") fail" );
					return buildErrorXml( "executeQuery(" + szSql + ") fail" );
				}
				xmlStrParser.getNodeList("SQLS\\SQL");
				int iTotalNode = xmlStrParser.getTotalNode();
				if ( iTotalNode <= 0 ){
					log( AsigConstant.LOG_DEBUG, "executeQuery(" + szSql + ") fail" );
					return buildErrorXml( "executeQuery(" + szSql + ") fail" );
				}
				// Each batch entry runs as its own execSqlEx call, so each gets its own
				// transaction and connection, with the same parameters and paging. Only the first
				// entry writes an EXPAND node with its total row count.
				for(int iIdx = 0; iIdx < iTotalNode; iIdx++){
					xmlStrParser.getElement(iIdx);
					String szName = xmlStrParser.getKey("NAME");
					String szContent = xmlStrParser.getKey("CONTENT");
					nRet = execSqlEx( szContent, szSqlType, szaParamList, iBeginLine, iCount );
					if ( iIdx == 0 ) {
						result.append( "<EXPAND TOTALROWS=\"" + getResultWrap().getrsTotalrows() + "\"" + " NAME = \"" + szName + "\" />" );
					}
					result.append( buildResultSetXml( szName, getResultWrap() ) );
				}
			}
			else{
				nRet = execSqlEx( szSql, szSqlType, szaParamList, iBeginLine, iCount );
				if ( nRet < 0 ) {
					log( AsigConstant.LOG_DEBUG, "executeQuery(" + szSql + ") fail" );			
					return buildErrorXml( "executeQuery(" + szSql + ") fail" );
				}
				// In the single-query case the EXPAND node has no NAME, and the result set gets an
				// empty NAME.
				result.append( "<EXPAND TOTALROWS=\"" + getResultWrap().getrsTotalrows() + "\" />" );
				result.append( buildResultSetXml( "", getResultWrap() ) );
			}
		} catch ( Exception e ) {
			result = new StringBuffer();
			result.append( "<?xml version=\"1.0\"  encoding=\"GBK\"?>" );
			result.append("\n");
			result.append("<SERVICE>");
			// Here the error text goes through CommonFun.XMLCharTransfer rather than
			// StringUtils.escapeForXML.
			result.append( "<ERROR MESSAGE=\"" + 
					CommonFun.XMLCharTransfer(e.toString() , true)
					+ "\"/>" );
		}
		result.append("</SERVICE>");
		// The whole reply is logged at debug level, which can be long for large result sets.
		log( AsigConstant.LOG_DEBUG, "executeQuery(" + szSql + ") return[" + result.toString() + "]" );
		return result.toString();
	}

	/**
	 * Error documents built here put newlines around the ERROR node, unlike the inline ones built
	 * in the catch blocks.
	 */
	private static String buildErrorXml( String szMsg ){
		StringBuffer result = new StringBuffer();
		result.append( "<?xml version=\"1.0\"  encoding=\"GBK\"?>" + "\n" + "<SERVICE>" + "\n" );
		result.append( "<ERROR MESSAGE=\"" + StringUtils.escapeForXML(szMsg) + "\"/>" ); 
		result.append( "\n" + "</SERVICE>" );
		return result.toString();
	}

	/**
	 * A null wrap gives an empty string, so the caller's SERVICE document still closes. Field and
	 * column names are upper-cased, and ROWDATA is left out when there are no rows. Example: two
	 * rows with columns id and name give FIELDS ID and NAME, then two ROW elements with ID= and
	 * NAME= attributes.
	 */
	private static String buildResultSetXml( String szRsName, ResultWrap resultWrap ) throws ApplicationException {
		if ( resultWrap == null ) {
			return "";
		}
		StringBuffer result = new StringBuffer();
		result.append( "<RESULTSET NAME = \"" + szRsName + "\" ROWCOUNT = \"" + resultWrap.getrsTotalrows() + "\" ><FIELDS>" );
		List list = resultWrap.getMetaData();
		for( int j = 0; j < list.size(); j++ ){
			result.append( "<FIELD NAME=\""+ list.get(j).toString().toUpperCase() +"\" />" );
		}
		result.append( "</FIELDS>" );
		if( resultWrap.length() > 0 ){
			int iColCount = 0;
			CommonRecord rdOneRow = resultWrap.getRecord(0);
			iColCount = rdOneRow.getFieldCount();
			result.append("<ROWDATA>");
			for( int iRowIdx = 0; iRowIdx < resultWrap.length(); iRowIdx++ ){
				rdOneRow = resultWrap.getRecord(iRowIdx);
				result.append("<ROW");
				try {
					for(int iColIdx = 0; iColIdx < iColCount; iColIdx++){
						result.append(" " + rdOneRow.getColName(iColIdx+1).toUpperCase() + "=\"" + StringUtils.escapeForXML(StringUtils.nullToEmptyOfObject(rdOneRow.getValue(iColIdx+1))) + "\"");
					}
				}
				catch (Exception e2){
					throw new ApplicationException("取结果失败,可能是因为有同名的列.", e2);
				}
				result.append( "/>" );
			}
			result.append("</ROWDATA>");
		}
		result.append("</RESULTSET>");
		return result.toString();
	}

	/**
	 * With a pool name it returns that pool's TransConnection; otherwise it opens a direct
	 * connection and returns null on failure. execSqlEx calls it only when poolName is non-empty.
	 */
	private TransConnection openConnection(){
		if ( poolName == null  ||  poolName.equals("") ) {
			TransConnection conn = TransConnection.getInstance();
			try {
				conn.getConnection( getDriverClass(dbType), buildJdbcUrl(dbType, dbIP, dbPort, dbInstance), dbUserName,	dbPasswd );
			} catch ( ApplicationException e ) {
				e.printStackTrace();
				return null;
			}
			return conn;
		}
		else {
			return TransConnection.getInstance( poolName );		
		}
	}
	
	private static String buildJdbcUrl(	String dbType,
			String dbIp,
			String dbPort,
			String dbInstance ) throws ApplicationException
	{
		if ( dbType != null  &&  !dbType.equals("") ) {
			if ( dbType.equalsIgnoreCase("oracle") ) {
				return "jdbc:oracle:thin:@" + dbIp + ":" + dbPort + ":" + dbInstance;
			}
			else if ( dbType.equalsIgnoreCase("SQLSERVER") ) {
				return "";
			}
			else if ( dbType.equalsIgnoreCase("SYBASE") ) {
				return "jdbc:sybase:Tds:" + dbIp + ":" + dbPort + "/" + dbInstance;
			}
			else if ( dbType.equalsIgnoreCase("INFORMIX") ) {
				return "";				
			}
			else if ( dbType.equalsIgnoreCase("mysql") ) {
				return "";				
			}
			else if ( dbType.equalsIgnoreCase("DB2") ) {
				return "";				
			}
			else {
				return "";
			}
		}
		else {
			throw new ApplicationException( "不能发现连接类型, 请检查配置文件." );
		}
	}

	/**
	 * Matches the same type names as buildJdbcUrl, ignoring case, and throws the same exception
	 * for a missing type.
	 */
	private static String getDriverClass( String dbType ) throws ApplicationException{
		if ( dbType != null  &&  !dbType.equals("") ) {
			if ( dbType.equalsIgnoreCase("oracle") ) {
				return "oracle.jdbc.driver.OracleDriver";
			}
			else if ( dbType.equalsIgnoreCase("SQLSERVER") ) {
				return "";
			}
			else if ( dbType.equalsIgnoreCase("SYBASE") ) {
				return "com.sybase.jdbc2.jdbc.SybDriver";
			}
			else if ( dbType.equalsIgnoreCase("INFORMIX") ) {
				return "";				
			}
			else if ( dbType.equalsIgnoreCase("mysql") ) {
				return "";				
			}
			else if ( dbType.equalsIgnoreCase("DB2") ) {
				return "";				
			}
			else {
				return "";
			}
		}
		else {
			throw new ApplicationException( "不能发现连接类型, 请检查配置文件." );
		}
	}

	/**
	 * Uses the instance from TransConnection.getInstance() and returns true only after
	 * getConnection succeeds. Every failure, a missing dbType included, reaches the caller as an
	 * ApplicationException.
	 */
	private boolean connectDirect() throws ApplicationException{
		TransConnection	conn = TransConnection.getInstance();
		try {
			conn.getConnection( 
					getDriverClass( dbType ), 
					buildJdbcUrl( dbType, dbIP, dbPort, dbInstance ), 
					dbUserName, 
					dbPasswd 
			);
			// The fields are set only after getConnection succeeds. On failure the cause is
			// thrown and directConnected stays false.
			directConnection = conn;
			directConnected = true;
		} catch ( Exception e ) {
			throw new ApplicationException( e );
		}
		return true;
	}

	/**
	 * Errors while closing are swallowed, and the fields are reset only if disconnect returns
	 * normally; the return value is always 0.
	 */
	private int disconnectDirect(){
		if ( directConnection != null ) {
			try {
				directConnection.disconnect();
				directConnection = null;
				directConnected = false;
			}
			catch ( Exception e ) {
			}
		}
		return 0;
	}

	/**
	 * These accessors let subclasses read the direct-connection settings given to the six-argument
	 * constructor.
	 */
	protected String getDbInstance() {
		return dbInstance;
	}

	protected String getDbIP() {
		return dbIP;
	}

	protected String getDbPasswd() {
		return dbPasswd;
	}

	protected String getDbPort() {
		return dbPort;
	}

	protected String getDbUserName() {
		return dbUserName;
	}
	
}
