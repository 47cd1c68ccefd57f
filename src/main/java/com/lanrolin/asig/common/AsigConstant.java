/*
 * Holds shared constants: the main configuration file name, negative result codes with a text
 * description for each, single-bit log category flags and numeric SQL identifiers. getErrorDec
 * maps a result code to its description.
 */
package com.lanrolin.asig.common;

public class AsigConstant {
    
	
	
	public static final int TimerInterval = 500;
	
	/**
	 * MyLog.getInstance looks up this name on the classpath to work out its root path.
	 */
	public static final String MainCfgFile = "AccessProtocol.xml";
	public static final int R_MINSUCCESS		= 0;
	public static final int R_MINMIDERROR		= -100;
	public static final int R_MINCOMMONERROR	= -200;
	
	/**
	 * Failure codes start at -100, and getErrorDec has a description only for -100 through -107.
	 */
	public static final int R_INVALIDXMLDOC 	= -100;
	public static final int R_INVALIDACCESSCODE = -101;
	public static final int R_INVALIDFUNCTION   = -102;
	public static final int R_ERRORBASECONFIG	= -103;
	public static final int R_ERRORCONFIG		= -104;
	public static final int R_ERRORPARAMETER	= -105;
	public static final int R_CONNECTFAIL		= -106;
	public static final int R_OPERATIONFAIL		= -107;
	
	
	/**
	 * Each flag is a distinct bit, so flags combine with OR; MyLog.log tests them with AND against
	 * its level mask.
	 */
	public static final int LOG_MAIN    = 0x00000001;
	public static final int LOG_CONNECT_ERR = 0x00000002;
	public static final int LOG_OPT_ERR = 0x00000004;
	public static final int LOG_MSG = 0x00000008;
	public static final int LOG_FUN = 0x00000010;
	public static final int LOG_JCA = 0x00000020;
	public static final int LOG_EJB = 0x00000040;
	public static final int LOG_DEBUG	= 0x00000080;
	public static final int LOG_DEBUG1	= 0x00000100;

	
	
	public static final int SQL_writeCallRecord     = 70001;
	public static final int SQL_updateCallRecord    = 70002;
	public static final int SQL_getReCallRecord     = 70003;
	
	
	/**
	 * Any code without a case, including R_MINSUCCESS and the SQL identifiers, returns an empty
	 * string.
	 */
	public static String getErrorDec(int nErrorID){
		StringBuffer sb = new StringBuffer() ;
		switch(nErrorID)
		{
		case R_INVALIDXMLDOC:
			sb.append("无效的XML文档");
			break;
		
		case R_INVALIDACCESSCODE:
			sb.append("无效的接口编码");
			break;
		case R_INVALIDFUNCTION:
			sb.append("接口功能未定义");
			break;
		case R_ERRORBASECONFIG:
			sb.append("ASIG主配置文件有误");
			break;
		case R_ERRORCONFIG:
			sb.append("接口配置文件有误");
			break;
		case R_ERRORPARAMETER:
			sb.append("参数不匹配");
			break;
		case R_CONNECTFAIL:
			sb.append("连接失败");
			break;
		case R_OPERATIONFAIL:
			sb.append("操作失败");
			break;
		}
		
		return sb.toString();
	}
}
