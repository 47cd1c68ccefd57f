/*
 * Runs one configured web service call as a BaseOperation. init fetches the shared
 * WebServiceClientOpt for the protocol's access code. execute reads the call arguments out of the
 * request string, then calls one of the fixed-signature methods. When a url document is given, it
 * instead applies that document's connection settings and a parameter list to the generic
 * CallFunction. Results come back as a map whose "retunCode" entry holds the status and whose
 * "optResult" entry holds the response text.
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

public class WebServiceClientProxy extends BaseOperation{
	private WebServiceClientOpt opt = null;
	
	@Override
	public int init(ProtocolParam protocolParam) {
		// This is null when the webServiceClient configuration has no entry for this access code,
		// and execute checks for that.
		this.opt = WebServiceClientManager.getInstance().getOpt(protocolParam.getAccessCode());
		return super.init(protocolParam);
	}

	@Override
	protected Map execute(String param) {
		Map returnMap = new HashMap();

		// Default status, replaced by any error code set below.
		returnMap.put("retunCode", "0");
		if(this.opt == null) {
			this.appendErrorMessage("配置文件的webServiceClient节点没有配置这个接口的参数");
			StringBuffer returnCode = new StringBuffer();
			returnCode.append(AsigConstant.R_ERRORBASECONFIG);
			// Here the status is a StringBuffer holding the error constant, while every other path
			// stores a String.
			returnMap.put("retunCode", returnCode);
			return returnMap;
		}
		
		String function = ""; 
		String stringParameter1 = null;
		String stringParameter2 = null;
		int intParameter1 = 0;
		int intParameter2 = 0;
		Map paramMap = new HashMap();

		// Each name is read in both lower-case and capitalised form, and the later checks below
		// let the capitalised form win.
		this.paramDocToParam(paramMap, param, "function", "String");
		this.paramDocToParam(paramMap, param, "StringParameter1", "String");
		this.paramDocToParam(paramMap, param, "stringParameter1", "String");
		this.paramDocToParam(paramMap, param, "StringParameter2", "String");
		this.paramDocToParam(paramMap, param, "stringParameter2", "String");
		this.paramDocToParam(paramMap, param, "IntParameter1", "Integer");
		this.paramDocToParam(paramMap, param, "intParameter1", "Integer");
		this.paramDocToParam(paramMap, param, "IntParameter2", "Integer");
		this.paramDocToParam(paramMap, param, "intParameter2", "Integer");
		this.paramDocToParam(paramMap, param, "url", "String");
		this.paramDocToParam(paramMap, param, "parameterSet", "String");
		this.paramDocToParam(paramMap, param, "webServiceClientClass", "String");
		
		// Without a function name no call is made, and the status is -105.
		if(paramMap.get("function") != null) {
			function = (String)paramMap.get("function");
		} else {
			this.appendErrorMessage("没有指定soap action");
			returnMap.put("retunCode", "-105");
			return returnMap;
		}
		
		// A url document takes priority over every other argument, and the typed parameters are
		// ignored on this path.
		if(paramMap.get("url") != null) {
			return this.callWebServiceByUrl(function, (String)paramMap.get("url"), (String)paramMap.get("parameterSet"));
		}
		if(paramMap.get("stringParameter1") != null) {
			stringParameter1 = (String)paramMap.get("stringParameter1");
		}
		// For example, stringParameter1="a" together with StringParameter1="b" yields "b".
		if(paramMap.get("StringParameter1") != null) {
			stringParameter1 = (String)paramMap.get("StringParameter1");
		}
		
		if(paramMap.get("stringParameter2") != null) {
			stringParameter2 = (String)paramMap.get("stringParameter2");
		}
		if(paramMap.get("StringParameter2") != null) {
			stringParameter2 = (String)paramMap.get("StringParameter2");
		}
		
		if(paramMap.get("intParameter1") != null) {
			intParameter1 = ((Integer)paramMap.get("intParameter1")).intValue();
		}
		if(paramMap.get("IntParameter1") != null) {
			intParameter1 = ((Integer)paramMap.get("IntParameter1")).intValue();
		}
		
		if(paramMap.get("intParameter2") != null) {
			intParameter2 = ((Integer)paramMap.get("intParameter2")).intValue();
		}
		if(paramMap.get("IntParameter2") != null) {
			intParameter2 = ((Integer)paramMap.get("IntParameter2")).intValue();
		}
		
		// Changes the client class on the shared opt, so the change stays in effect for later
		// requests with the same access code.
		if(paramMap.get("webServiceClientClass") != null) {
			String webServiceClientClass = (String)paramMap.get("webServiceClientClass");
			this.opt.setWebServiceClientClass(webServiceClientClass);
		}
		
		StringBuffer optResult = new StringBuffer();
		String strResuilt = "";
		// The call shape is chosen by comparing param against the five method names. Any other
		// value gives status -102 and makes no call.
		if(param.equals("callFunFor1IntParam")) {
			strResuilt = this.opt.callFunFor1IntParam(function, intParameter1);
		}
		else if(param.equals("callFunFor1StringParam")) {
			strResuilt = this.opt.callFunFor1StringParam(function, stringParameter1);
		}
		else if(param.equals("callFunFor1String2IntParam")) {
			strResuilt = this.opt.callFunFor1String2IntParam(function, stringParameter1, intParameter1, intParameter2);
		}
		else if(param.equals("callFunFor2StringParam")) {
			strResuilt = this.opt.callFunFor2StringParam(function, stringParameter1, stringParameter2);
		}
		else if(param.equals("callFunFor2String2IntParam")) {
			strResuilt = this.opt.callFunFor2String2IntParam(function, stringParameter1, stringParameter2, intParameter1, intParameter2);
		} else {
			this.appendErrorMessage("不支持的调用方法");
			returnMap.put("retunCode", "-102");
			return returnMap;
		}

		// A result starting with this tag is still returned in optResult, but with status -107.
		if(strResuilt.startsWith("<WebServiceClientRemoteException>")) {
			returnMap.put("retunCode", "-107");
		}
		
		optResult.append(strResuilt);
		returnMap.put("optResult", optResult);
		return returnMap;
	}
	
	/**
	 * Reads address, principal, credentials, serviceName and portName from the contentDoc of the
	 * url document. An absent element stays "", which setOptParam treats as keeping the configured
	 * value. Invalid url XML gives status -105.
	 */
	private Map callWebServiceByUrl(String function, String url, String parameterSet) {
		String strUrl = "";
		String strPrincipal = "";
		String strCredentials = "";
		String strServiceName = "";
		String strPortName = "";
		
		XmlStrParser xmlParser = new XmlStrParser();
		Map returnMap = new HashMap();
		
		if (xmlParser.openFromString(url) < 0) {
			this.log(AsigConstant.LOG_DEBUG, "WEB Service URL XML [" + url + "]无效...");

			this.appendErrorMessage(AsigConstant.getErrorDec(AsigConstant.R_INVALIDXMLDOC));
			returnMap.put("retunCode", "-105");
			return returnMap;
		}
		
		xmlParser.getNodeList("contentDoc\\address");
		int iCount = xmlParser.getTotalNode();
		if (iCount > 0) {
			xmlParser.getElement(0);
			strUrl = xmlParser.getNodeValue();
		}

		xmlParser.getNodeList("contentDoc\\principal");
		iCount = xmlParser.getTotalNode();
		if (iCount > 0) {
			strPrincipal = xmlParser.getNodeValue();
		}
		
		xmlParser.getNodeList("contentDoc\\credentials");
		iCount = xmlParser.getTotalNode();
		if (iCount > 0) {
			strCredentials = xmlParser.getNodeValue();
		}
		
		xmlParser.getNodeList("contentDoc\\serviceName");
		iCount = xmlParser.getTotalNode();
		if (iCount > 0) {
			strServiceName = xmlParser.getNodeValue();
		}
		
		xmlParser.getNodeList("contentDoc\\portName");
		iCount = xmlParser.getTotalNode();
		if (iCount > 0) {
			strPortName = xmlParser.getNodeValue();
		}

		// These overrides are written into the shared parameter set and remain for later calls,
		// while the timeout is left unchanged.
		this.opt.setOptParam(strUrl, strPrincipal, strCredentials, strServiceName, strPortName);
		// credentials are masked so the secret does not end up in the log
		this.log(AsigConstant.LOG_DEBUG, "WEB Service URL XML [URL = " + strUrl + " principal = "+ strPrincipal + " credentials = "+ (strCredentials == null || strCredentials.equals("") ? "" : "******") + " strServiceName = "+ strServiceName + " strPortName = "+ strPortName + "]...");

		// Each contentDoc\parameter becomes a map with name, type and value keys, in document
		// order. An unparsable parameterSet is only logged, and the call goes ahead with an empty
		// list.
		List paramList = new ArrayList();
		if(parameterSet != null) {
			String xml = parameterSet;
			XmlStrParser parameterSetParser = new XmlStrParser();
			if(parameterSetParser.openFromString(xml) < 0) {
				this.log(AsigConstant.LOG_DEBUG, "WEB Service parameterSet XML [" + xml + "]无效...");
			} else {
				XmlStrParser xmlParser2 = new XmlStrParser();
				parameterSetParser.getNodeList("contentDoc\\parameter");
				int iCount2 = parameterSetParser.getTotalNode();
				for (int j = 0; j < iCount2; j++) {
					xmlParser2.openFromElement(parameterSetParser.getElement(j));
					Map map = new HashMap();
					String name = xmlParser2.getChildNodeValue("name");
					map.put("name", name);
					String type = xmlParser2.getChildNodeValue("type");
					map.put("type", type);
					String value = xmlParser2.getChildNodeValue("value");
					map.put("value", value);
					paramList.add(map);
					this.log(AsigConstant.LOG_DEBUG, "WEB Service parameterSet:取到第" + j + "个参数：[name=" + name + ";type=" + type + ";value=" + value + "]...");
				}
			}
		}
		
		StringBuffer optResult = new StringBuffer();

		// Any non-zero status from the client gives -107. optResult is returned either way, so on
		// failure it holds whatever the client wrote.
		if (this.opt.CallFunction(function, paramList, optResult) != 0) {
			log(AsigConstant.LOG_DEBUG, "调用WEB Service XML 请求失败![" + optResult + "]...");
			this.appendErrorMessage("调用web service失败");
			returnMap.put("retunCode", "-107");
		}
		
		returnMap.put("optResult", optResult);
		return returnMap;
	}
}
