/*
 * Wraps WebDynamicInvoker so a caller only names an operation and its String arguments. The
 * constructor stores the WSDL URL, service and port. Each call reconnects, building a fresh
 * invoker and caching its service names, then invokes the operation. Blank service or port names
 * fall back to the first ones enumerated. Arguments are cut to the operation's parameter count,
 * and the call is timed and logged.
 */
package com.lanrolin.asig.soap;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

import org.apache.axis.wsdl.symbolTable.Parameters;
import org.apache.log4j.Logger;

/**
 * 主要是包装WebDynamicInvoker的方法，使APP调用更加简单
 *
 */
public class SoapClientFromWsCaller {
	private WebDynamicInvoker invoker = null;
	private Vector serviceNames = null;
	private String url = null;
	private String serviceName = null;
	private String portName = null ;
	
	public SoapClientFromWsCaller(String wsdlUrl,String wsService,String wsPort){
		this.url = wsdlUrl;
		this.serviceName = wsService;
		this.portName = wsPort;
	}
	
//	调用操作
	public Object call(String methodName, String[] params){
		// The status from connect is not checked; when no service names are cached, invokeService
		// returns null.
		this.connect(this.url);
		return this.invokeService(this.serviceName,this.portName,methodName,params);
	}
	
//	链接远程WEBSERVICE
//	wsdlUrl：是为远程的WEBSERVICE的WSDL
	private int connect(String wsdlUrl) {
		// Status codes: -1 for a blank URL, -3 when building the invoker or listing services
		// throws, 0 on success.
		if (wsdlUrl == null || wsdlUrl.trim().length() == 0) {
			return -1;
		}
		wsdlUrl = wsdlUrl.trim();

		try {
			this.invoker = new WebDynamicInvoker(wsdlUrl);
			this.serviceNames = this.invoker.enumServiceNames();

			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return -3;
		}
	}
	
	
//	调用远程webservice的方法
//	serviceName：webservice标识
//	portName: 分类
//	operationName：操作
//	params:参数
	private Object invokeService(String serviceName, String portName,
			String operationName, String[] params) {

		Object result = null;

		Parameters ps = null;

		if (this.serviceNames == null || this.serviceNames.size() <= 0)
			return null;

		if (serviceName == null || serviceName.equals(""))
			serviceName = (String) this.serviceNames.get(0);
		if (portName == null || portName.equals(""))
			portName = (String) this.invoker.enumPortNames(serviceName).get(0);
		if (operationName == null || operationName.equals(""))
			return null;

		ps = this.invoker.enumParameters(serviceName, portName, operationName);
		Vector methods = null;
		
		if (this.invoker == null || serviceName == null || portName == null
				|| operationName == null || ps == null){
				return null;
		}else{
			methods = (Vector) ps.list;
		}
			
		int parameterSize = methods.size();
		Vector paramsVec = new Vector();

		
		// Passes min(params.length, entries in ps.list), or none when params is null; e.g. three
		// values for a two-entry list pass only the first two.
		for (int loop = 0, parameterNum = (params == null ? 0 : parameterSize > params.length ? params.length: parameterSize); loop < parameterNum; loop++) {
			paramsVec.addElement(params[loop]);
		}
		
//		先记录开始时间，以便记录此方法执行时间
		Date tn = Calendar.getInstance().getTime();
		long beginTime = tn.getTime();
		
		try {
			result = this.invoker.invoke(serviceName, portName, operationName,
					paramsVec);
		} catch (Exception e) {
			// On failure the exception is printed and result stays null, which is still timed,
			// logged and returned.
			e.printStackTrace();
		}

		tn = Calendar.getInstance().getTime();
		long endTime = tn.getTime();
		long expentTime = endTime - beginTime;
		Logger logger = Logger.getLogger("lanrolin.asig.soap.SoapClientFromWsCaller");
		logger.debug("invoke(" + serviceName + "," + portName +","+operationName+") expend " + expentTime + " milliseconds," +
				"return [" + result +"]");
		
		return result;
	}
}
