/*
 * Common contract for calling a web service. An initiate overload first binds a WSDL, service and
 * port, optionally with user and password or a timeout. The callFunFor methods then call a named
 * operation with a fixed mix of String and int arguments and return its result as a String.
 */
package com.lanrolin.asig.soap;

import java.util.List;

/**
 * 调用WEB服务的公共接口
 *
 */
public interface IWebServiceClient {
//	 1-连接指定的wsdl文件
	public int initiate(String wsdl,String serviceName,String portName);
	public int initiate(String wsdl,String serviceName,String portName,String user,String password);
	public int initiate(String wsdl,String serviceName,String portName,int timeout);
	public String callFunFor1StringParam(String operationName,String param);
	public String callFunFor2StringParam(String operationName,String param1 ,String param2);
	public String callFunFor1IntParam(String operationName,int param);
	public String callFunFor1String2IntParam(String operationName,String param,int param1,int param2);
	public String callFunFor2String2IntParam(String operationName,String param1,String param2,int param3,int param4);
	/**
	 * Generic form: arguments come as a list and the result is written into returnValue, with an
	 * int status returned.
	 */
	public int CallFunction(String functionName,List parameters,StringBuffer returnValue);
}
