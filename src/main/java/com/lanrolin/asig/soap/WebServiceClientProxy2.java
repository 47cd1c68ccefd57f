/*
 * Adapts a generic operation request to a web-service call. init looks up the client option object
 * for the access code. execute reads named parameters out of the request document. It then either
 * makes a generic call described by URL and parameter-set XML, or dispatches to one of five
 * fixed-signature calls chosen by the function code. The result map carries "retunCode" ("0" or a
 * negative code) and the raw reply under "optResult". The option object is shared state that
 * execute and callWebService update before each call, so init must run before execute.
 */
package com.lanrolin.asig.soap;

import com.lanrolin.asig.common.AsigConstant;
import com.lanrolin.asig.common.XmlStrParser;
import com.lanrolin.asig.main.BaseOperation;
import com.lanrolin.asig.main.ProtocolParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebServiceClientProxy2 extends BaseOperation {
	/**
	 * Set by init from the manager keyed by access code; null when that code has no entry, which
	 * execute reports as a base-config error.
	 */
	private WebServiceClientOpt webServiceClientOpt = null;

	public WebServiceClientProxy2() {
		super();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.lanrolin.asig.main.BaseOperation#init(com.lanrolin.asig.main.ProtocolParam
	 * )
	 */
	public int init(ProtocolParam baseParam) {
		// The option is fetched before super.init, and a missing entry yields null here rather
		// than a failure.
		webServiceClientOpt = WebServiceClientManager.getInstance().getOpt(baseParam.getAccessCode());
		return super.init(baseParam);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanrolin.asig.main.BaseOperation#execute(java.lang.String)
	 */
	protected Map execute(String functionCode) {
		Map paramMap = new HashMap();
		String tmp;
		Map resultMap = new HashMap();
		// Success is assumed up front; each error branch overwrites this entry and returns early.
		resultMap.put("retunCode", "0");

		if (webServiceClientOpt == null) {
			String sErrMsg = "配置文件的webServiceClient节点没有配置这个接口的参数";
			appendErrorMessage(sErrMsg);
			StringBuffer sbTmp = new StringBuffer("");
			sbTmp.append(AsigConstant.R_ERRORBASECONFIG);
			// On this path the code is stored as a StringBuffer, while the other paths store
			// String codes.
			resultMap.put("retunCode", sbTmp);
			return resultMap;
		}

		// Both capitalised and lower-camel spellings of each name are read; the null checks below
		// treat a name with no entry as not supplied.
		paramDocToParam(paramMap, functionCode, "function", "String"); // function,StringParameter1,StringParameter2,IntParameter1,IntParameter2
		paramDocToParam(paramMap, functionCode, "StringParameter1", "String"); // function,StringParameter1,StringParameter2,IntParameter1,IntParameter2
		paramDocToParam(paramMap, functionCode, "stringParameter1", "String"); // function,StringParameter1,StringParameter2,IntParameter1,IntParameter2
		paramDocToParam(paramMap, functionCode, "StringParameter2", "String"); // function,StringParameter1,StringParameter2,IntParameter1,IntParameter2
		paramDocToParam(paramMap, functionCode, "stringParameter2", "String"); // function,StringParameter1,StringParameter2,IntParameter1,IntParameter2
		paramDocToParam(paramMap, functionCode, "IntParameter1", "Integer"); // function,StringParameter1,StringParameter2,IntParameter1,IntParameter2
		paramDocToParam(paramMap, functionCode, "intParameter1", "Integer"); // function,StringParameter1,StringParameter2,IntParameter1,IntParameter2
		paramDocToParam(paramMap, functionCode, "IntParameter2", "Integer"); // function,StringParameter1,StringParameter2,IntParameter1,IntParameter2
		paramDocToParam(paramMap, functionCode, "intParameter2", "Integer"); // function,StringParameter1,StringParameter2,IntParameter1,IntParameter2

		paramDocToParam(paramMap, functionCode, "url", "String"); // url地址
		paramDocToParam(paramMap, functionCode, "parameterSet", "String");
		paramDocToParam(paramMap, functionCode, "webServiceClientClass", "String");
		paramDocToParam(paramMap, functionCode, "timeout", "Integer");

		// Without a function name neither call path can run, so this returns -105 before any
		// option state is changed.
		if (null == paramMap.get("function")) {
			String sErrMsg = "没有指定soap action";
			appendErrorMessage(sErrMsg);
	        resultMap.put("retunCode", "-105" );
			return resultMap;
		}

		String strFun;
		strFun = (String) paramMap.get("function"); // function
		int timeout = 0;
		// A supplied timeout is pushed into the shared option at once and also passed to
		// callWebService; when absent, timeout stays 0 and the fixed-signature calls use whatever
		// timeout the option already held.
		if( paramMap.get("timeout") != null ){
			timeout = (Integer) paramMap.get("timeout");
			webServiceClientOpt.setOptParamTimeout(timeout);
		}

		String stringParameter1 = null;
		if (null != paramMap.get("stringParameter1")) {
			stringParameter1 = (String) paramMap.get("stringParameter1");
		}
		// The capitalised key is checked second, so it wins when both spellings are present:
		// stringParameter1=a with StringParameter1=b gives b.
		if (null != paramMap.get("StringParameter1")) {
			stringParameter1 = (String) paramMap.get("StringParameter1");
		}

		String stringParameter2 = null; // function,StringParameter1,StringParameter2,IntParameter1,IntParameter2
		if (null != paramMap.get("stringParameter2")) {
			stringParameter2 = (String) paramMap.get("stringParameter2");
		}
		if (null != paramMap.get("StringParameter2")) {
			stringParameter2 = (String) paramMap.get("StringParameter2");
		}

		// Integer parameters default to 0 when neither spelling is supplied.
		int intParameter1 = 0;
		if (null != paramMap.get("intParameter1")) {
			intParameter1 = (Integer) paramMap.get("intParameter1");
		}
		if (null != paramMap.get("IntParameter1")) {
			intParameter1 = (Integer) paramMap.get("IntParameter1");
		}

		int intParameter2 = 0;
		if (null != paramMap.get("intParameter2")) {
			intParameter2 = (Integer) paramMap.get("intParameter2");
		}
		if (null != paramMap.get("IntParameter2")) {
			intParameter2 = (Integer) paramMap.get("IntParameter2");
		}

		if( paramMap.get("webServiceClientClass") != null ){
			String str = (String) paramMap.get("webServiceClientClass");
			webServiceClientOpt.setWebServiceClientClass( str );
		}


		// A url entry selects the generic call path and skips the functionCode dispatch below;
		// parameterSet may be null there.
		if ((tmp = (String) paramMap.get("url")) != null) // soap URL
		{
			return callWebService(strFun, tmp, (String) paramMap.get("parameterSet"), timeout);
		}
		StringBuffer sbOptResult = new StringBuffer();
		String strRetData;
		// The request's function code, not the soap function name, picks which fixed-signature
		// method runs; unset parameters reach it as null strings or 0.
		if( functionCode.equals("callFunFor1IntParam")) //入参1个int
			strRetData = webServiceClientOpt.callFunFor1IntParam(strFun, intParameter1) ;
		else if( functionCode.equals("callFunFor1StringParam")) //入参1个String
			strRetData = webServiceClientOpt.callFunFor1StringParam(strFun, stringParameter1) ;
		else if( functionCode.equals("callFunFor1String2IntParam")) //入参1个String 2个int
			strRetData = webServiceClientOpt.callFunFor1String2IntParam(strFun, stringParameter1, intParameter1, intParameter2) ;
		else if( functionCode.equals("callFunFor2StringParam")) //入参2个String
			strRetData = webServiceClientOpt.callFunFor2StringParam(strFun, stringParameter1, stringParameter2) ;
		else if( functionCode.equals("callFunFor2String2IntParam")) //入参2个String,2个int
			strRetData = webServiceClientOpt.callFunFor2String2IntParam(strFun, stringParameter1, stringParameter2, intParameter1, intParameter2) ;
		else{
			// Function codes outside the five listed end here with -102.
			String sErrMsg = "不支持的调用方法";
			appendErrorMessage(sErrMsg);
	        resultMap.put("retunCode", "-102" );
			return resultMap;
		}

		// A reply starting with this tag marks a remote failure: the code becomes -107, but the
		// reply text is still returned as optResult.
		if( strRetData.startsWith("<WebServiceClientRemoteException>") )
			resultMap.put("retunCode", "-107");
		sbOptResult.append(strRetData);
		resultMap.put("optResult", sbOptResult);
		return resultMap;
	}

	/**
	 * Parses the connection XML into address, credentials, service and port, and stores them with
	 * the timeout in the shared option. It turns each parameter element into a name/type/value
	 * map, then invokes the generic call; a non-zero result becomes -107.
	 */
	private Map callWebService(String strFun, String urlXmlStr, String parameterSet, int timeout) {

		String strURL = "";
		String principal = "";
		String credentials = "";
		String strServiceName = "";
		String strPortName = "";
		XmlStrParser xmlObj = new XmlStrParser();

		Map resultMap = new HashMap();
		// Unparseable connection XML stops here with -105, before the option is touched.
		if (xmlObj.openFromString(urlXmlStr) < 0) {
			log(AsigConstant.LOG_DEBUG, "WEB Service URL XML [" + urlXmlStr + "]无效...");
			appendErrorMessage(AsigConstant.getErrorDec(AsigConstant.R_INVALIDXMLDOC));
			resultMap.put("retunCode", "-105");
			return resultMap;
		}

		/*
		 * URL XML: <contentDoc> with <address>, <principal>, <credentials>,
		 * <serviceName> and <portName>
		 */
		xmlObj.getNodeList("contentDoc\\address");
		int iNode;
		// Each element is optional; a missing one leaves its field as the empty string passed to
		// setOptParam.
		if ((iNode = xmlObj.getTotalNode()) > 0) { // 如果有address
			xmlObj.getElement(0);
			strURL = xmlObj.getNodeValue();
		}
		xmlObj.getNodeList("contentDoc\\principal");
		if ((iNode = xmlObj.getTotalNode()) > 0) {
			principal = xmlObj.getNodeValue();
		}
		xmlObj.getNodeList("contentDoc\\credentials");
		if ((iNode = xmlObj.getTotalNode()) > 0) {
			credentials = xmlObj.getNodeValue();
		}
		xmlObj.getNodeList("contentDoc\\serviceName");
		if ((iNode = xmlObj.getTotalNode()) > 0) {
			strServiceName = xmlObj.getNodeValue();
		}
		xmlObj.getNodeList("contentDoc\\portName");
		if ((iNode = xmlObj.getTotalNode()) > 0) {
			strPortName = xmlObj.getNodeValue();
		}
		webServiceClientOpt.setOptParam(strURL, principal, credentials, strServiceName, strPortName, timeout);

		// The credentials value is masked in the log line.
		log(AsigConstant.LOG_DEBUG, "WEB Service URL XML [" + "URL = " + strURL + " principal = " + principal + " credentials = "
				+ "******" + " strServiceName = " + strServiceName + " strPortName = " + strPortName + "]...");

		// 开始对入参信息进行处理
		List vParamList = new ArrayList();
		// With no parameterSet, or one that fails to parse, the call goes ahead with an empty
		// parameter list; a parse failure is only logged.
		if (null != parameterSet) {
			xmlObj = new XmlStrParser();
			String parameterXml = parameterSet;
			if (xmlObj.openFromString(parameterXml) < 0) {
				log(AsigConstant.LOG_DEBUG, "WEB Service parameterSet XML [" + parameterXml + "]无效...");
			} else {
				XmlStrParser xmlObj2 = new XmlStrParser();
				xmlObj.getNodeList("contentDoc\\parameter");
				int iLoop = 0;
				iNode = xmlObj.getTotalNode();
				for (; iLoop < iNode; iLoop++) { // 循环每个转入参数
					// One parser is reopened on each parameter element, and each entry gets a
					// fresh map, so the list items share no state.
					xmlObj2.openFromElement(xmlObj.getElement(iLoop));
					Map paramMap = new HashMap();
					String name = xmlObj2.getChildNodeValue("name");
					paramMap.put("name", name);
					String type = xmlObj2.getChildNodeValue("type");
					paramMap.put("type", type);
					String value = xmlObj2.getChildNodeValue("value");
					paramMap.put("value", value);
					vParamList.add(paramMap);
					log(AsigConstant.LOG_DEBUG, "WEB Service parameterSet:取到第" + iLoop + "个参数：[name=" + name
							+ ";type=" + type + ";value=" + value + "]...");
				}
			}
		}

		// 访问webservice接口
		StringBuffer sbOptResult = new StringBuffer();
		// CallFunction fills sbOptResult, which is returned as optResult whether or not the call
		// succeeded; on failure it holds the text that was logged.
		int iRet = webServiceClientOpt.CallFunction(strFun, vParamList, sbOptResult);
		if (iRet != 0) {
			log(AsigConstant.LOG_DEBUG, "调用WEB Service XML 请求失败![" + sbOptResult + "]...");
			appendErrorMessage("调用web service失败");
			resultMap.put("retunCode", "-107");
		}
		resultMap.put("optResult", sbOptResult);
		return resultMap;
	}

}
