/*
 * Exposes one configured SocketCli through BaseOperation's function-code interface. init binds the
 * proxy to the client that SocketCliManager registered under the operation's access code. execute
 * reads the call's parameters, dispatches on the function code to one of the delegating methods,
 * and returns a map whose values are StringBuffers, including "returnCode". The delegating methods
 * are synchronized on the proxy, so calls on one proxy run one at a time; each reports
 * AsigConstant.R_ERRORBASECONFIG when no client was bound.
 */
package com.lanrolin.asig.socket;

import com.lanrolin.asig.common.AsigConstant;
import com.lanrolin.asig.common.CommonFun;
import com.lanrolin.asig.main.BaseOperation;
import com.lanrolin.asig.main.ProtocolParam;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SocketCliProxy extends BaseOperation {
	
	private SocketCli socketCli;
	
	@Override
	@SuppressWarnings("unchecked")
	protected int init(ProtocolParam baseParam){
		super.init(baseParam);
		String accessCode = this.baseParam.getAccessCode();
		// When no client is configured socketCli stays null, and every operation then returns
		// -103.
		if(SocketCliManager.getInstance().getSocketCliArry().get(accessCode) != null){
			socketCli = (SocketCli)SocketCliManager.getInstance().getSocketCliArry().get(accessCode);
		}		
		return 0;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	protected Map execute(String functionCode) {

		/*获取所有的参数*/
		HashMap map = new HashMap();
		// All six parameters are read whatever the function code; unset ones take the defaults
		// below: null strings, waitLen -1, and waitMillSecs 600000.
		paramDocToParam(map, functionCode, "data", "String");
		paramDocToParam(map, functionCode, "startStr", "String");
		paramDocToParam(map, functionCode, "endStr", "String");
		paramDocToParam(map, functionCode, "waitLen", "Integer");
		paramDocToParam(map, functionCode, "waitMillSecs", "Integer");
		paramDocToParam(map, functionCode, "cmd", "String");

		/*变量声明赋值*/
		String data;
		if(map.get("data") != null) data = (String)map.get("data");
		else data = null;
		
		String startStr;
		if(map.get("startStr") != null) startStr = (String)map.get("startStr");
		else startStr = null;
		
		String endStr;
		if(map.get("endStr") != null) endStr = (String)map.get("endStr");
		else endStr = null;
		
		int waitLen;
		if(map.get("waitLen") != null) waitLen = (Integer)map.get("waitLen");
		else waitLen = -1;
		
		int waitMillSecs;
		if(map.get("waitMillSecs") != null) waitMillSecs = (Integer)map.get("waitMillSecs");
		else waitMillSecs = 600000; //默认10分钟
		
		String cmd;
		if(map.get("cmd") != null) cmd = (String)map.get("cmd");
		else cmd = null;

		int returnCode = 0;
		
		HashMap returnMap = new HashMap();
		Map exerMap;
		
		/*业务逻辑*/
		if(functionCode.equals("connect")){
			returnCode = connect();
		}
		else if(functionCode.equals("disConnect")){
			returnCode = disConnect();
		}
		else if(functionCode.equals("reConnect")){
			returnCode = reConnect();
		}
		else if(functionCode.equals("send")){
			// send and executeOpt return null instead of a result map when their required data or
			// cmd is missing, as does an unknown function code below.
			if(data == null) return null;
			// getBytes uses the platform default charset; executeOpt below converts cmd the same
			// way.
			returnCode = sendToConn(data.getBytes());
		}
		//根据传入的响应开始字符，响应结束字符，响应最小长度，超时时间等待响应消息
		else if(functionCode.equals("receive") || functionCode.equals("receiveDataFromConn")) {
			StringBuffer response = new StringBuffer();
			returnCode = receive(response, startStr, endStr, waitLen, waitMillSecs);

			// The response buffer is stored whatever receive returns, so a failed receive still
			// yields a possibly empty "response".
			returnMap.put("response", response);
		}
		//发送并等待响应
		else if(functionCode.equals("executeOpt")) {
			if(cmd == null) return null;

			exerMap = executeOpt(cmd.getBytes(), waitMillSecs);
			if(exerMap != null && exerMap.get("returnCode") != null) {
				// The client's code may come as a String or a StringBuffer; a non-numeric value
				// falls back to 0, and any other type leaves returnCode at 0. For example, the
				// no-client map from executeOpt carries R_ERRORBASECONFIG as a String and is
				// parsed here.
				if(exerMap.get("returnCode") instanceof String) returnCode = CommonFun.toInt((String)exerMap.get("returnCode"), 0);
				else if(exerMap.get("returnCode") instanceof StringBuffer) returnCode = CommonFun.toInt(exerMap.get("returnCode").toString(), 0);
			}
			// This copies the client's own "returnCode" too, but the parsed value below overwrites
			// it.
			copyResults(returnMap, exerMap);
		}
		else if(functionCode.equals("autoReConnection")){
			returnCode = autoReConnection();
		}
		else {
			return null;
		}
		
		StringBuffer rc = new StringBuffer();
		rc.append(returnCode);
		// Wrapping the code in a StringBuffer keeps every value in the result map the same type.
		returnMap.put("returnCode", rc);
		return returnMap;
	}

	@SuppressWarnings("unchecked")
	private static int copyResults(HashMap toMap, Map fromMap){
		// A null map from the client copies nothing, so only "returnCode" is returned.
		if(fromMap == null) return 0;
		Iterator keys = fromMap.keySet().iterator();
		while (keys.hasNext())   
		{  
			String key = keys.next().toString();   
			// Each value is turned into text and stored as a new StringBuffer, which keeps the
			// value types uniform with the rest of the result map.
			String value = fromMap.get(key).toString();
			StringBuffer sb = new StringBuffer();
			sb.append(value);
			toMap.put(key, sb);
		}
		return 0;
	}
	
	protected synchronized int connect(){
		if(socketCli == null) return AsigConstant.R_ERRORBASECONFIG;
		return socketCli.connect();
	}
	
	protected synchronized int disConnect(){
		if(socketCli == null) return AsigConstant.R_ERRORBASECONFIG;
		return socketCli.disConnect();
	}
	
	protected synchronized int reConnect(){
		if(socketCli == null) return AsigConstant.R_ERRORBASECONFIG;
		// A failed disconnect stops here with -1 and no connect is tried; otherwise the fresh
		// connect's code is returned.
		if(socketCli.disConnect() < 0) return -1;
		return socketCli.connect();
	}
	
	protected synchronized int autoReConnection(){
		if(socketCli == null) return AsigConstant.R_ERRORBASECONFIG;
		return socketCli.autoReConnection();
	}
	
	protected synchronized int sendToConn(byte[] message){
		if(socketCli == null) return AsigConstant.R_ERRORBASECONFIG;
		return socketCli.sendToConn(message);
	}
	
	protected synchronized int receive(StringBuffer response, String startStr, String endStr, int waitLen, int waitMillSecs){
		if(socketCli == null) return AsigConstant.R_ERRORBASECONFIG;
		return socketCli.receive(response, startStr, endStr, waitLen, waitMillSecs);
	}
	
	protected synchronized Map executeOpt(byte[] message, int waitMillSecs){
		if(socketCli == null){
			Map noClient = new HashMap();
			// Returned as a String so that execute's String branch parses it like a client result.
			noClient.put("returnCode", "" + AsigConstant.R_ERRORBASECONFIG);
			return noClient;
		}
		return socketCli.executeOpt(message, waitMillSecs);
	}

	/**
	 * May be null when no client was bound; SocketCliManager.startAll reads autoConnection through
	 * it.
	 */
	protected synchronized SocketCli getSocketCli() {
		return socketCli;
	}
	
}
