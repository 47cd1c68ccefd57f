/*
 * Exposes one configured SocketSvr as a set of named operations in the BaseOperation framework.
 * init caches the server that SocketSvrManager holds under this protocol's access code. execute
 * reads the call parameters, picks an operation by its code, checks the parameters that operation
 * needs and forwards to the cached server. The result map carries "returnCode" as a StringBuffer,
 * and so do the entries copied from executeOpt. If init found no server, every forwarding method
 * returns R_ERRORBASECONFIG.
 */
package com.lanrolin.asig.socket;

import com.lanrolin.asig.common.AsigConstant;
import com.lanrolin.asig.common.CommonFun;
import com.lanrolin.asig.main.BaseOperation;
import com.lanrolin.asig.main.ProtocolParam;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class SocketSvrProxy extends BaseOperation {
	/**
	 * Set only in init; a later reload that puts a new SocketSvr under the same access code does
	 * not change this reference.
	 */
	private SocketSvr socketSvr;

	/**
	 * 不是每次都从SocketSvrManager.getInstance()中取，这样减少多线程瓶颈。
	 */
	@Override
	protected int init(ProtocolParam oProtocolParam) {

		// The access code comes from baseParam, which is read after super.init has run.
		super.init(oProtocolParam);
		String sAccessCode = baseParam.getAccessCode();
		// When no server has this access code, the field stays null.
		if (SocketSvrManager.getInstance().getSocketSvrArry().get(sAccessCode) != null)
			socketSvr = (SocketSvr) SocketSvrManager.getInstance().getSocketSvrArry().get(sAccessCode);
		return 0;
	}

	@Override
	protected Map execute(String sOperationCode) {
		// Each value below is used only when paramMap holds a non-null entry for it; otherwise the
		// default applies.
		HashMap paramMap = new HashMap();
		// 调用的参数
		paramDocToParam(paramMap, sOperationCode, "data", "String");
		paramDocToParam(paramMap, sOperationCode, "startStr", "String");
		paramDocToParam(paramMap, sOperationCode, "endStr", "String");
		paramDocToParam(paramMap, sOperationCode, "waitLen", "Integer");
		paramDocToParam(paramMap, sOperationCode, "waitMillSecs", "int");
		paramDocToParam(paramMap, sOperationCode, "clientName", "String");
		paramDocToParam(paramMap, sOperationCode, "appointedCon", "String");
		paramDocToParam(paramMap, sOperationCode, "appointedConn", "String");
		paramDocToParam(paramMap, sOperationCode, "cmd", "String");
		paramDocToParam(paramMap, sOperationCode, "group", "String");

		String data = null;
		if (paramMap.get("data") != null)
			data = (String) paramMap.get("data");

		String startStr = null;
		if (paramMap.get("startStr") != null)
			startStr = (String) paramMap.get("startStr");

		String endStr = null;
		if (paramMap.get("endStr") != null)
			endStr = (String) paramMap.get("endStr");
		// The defaults are waitLen -1 and waitMillSecs 600000, that is 600 seconds or ten minutes.
		int waitLen = -1;
		if (paramMap.get("waitLen") != null)
			waitLen = ((Integer) paramMap.get("waitLen")).intValue();

		int waitMillSecs = 600000;
		if (paramMap.get("waitMillSecs") != null)
			waitMillSecs = ((Integer) paramMap.get("waitMillSecs")).intValue();

		String clientName = null;
		if (paramMap.get("clientName") != null)
			clientName = (String) paramMap.get("clientName");
		// Later names win: appointedConn overrides appointedCon, which overrides clientName; e.g.
		// clientName "a" with appointedConn "b" targets "b".
		if (paramMap.get("appointedCon") != null)
			clientName = (String) paramMap.get("appointedCon");
		if (paramMap.get("appointedConn") != null)
			clientName = (String) paramMap.get("appointedConn");

		String cmd = null;
		if (paramMap.get("cmd") != null)
			cmd = (String) paramMap.get("cmd");

		String group = null;
		if (paramMap.get("group") != null)
			group = (String) paramMap.get("group");

		int iResultCode = -1;
		HashMap operationMap = new HashMap();
		// Some codes have aliases (start, stop, SendToSpecConn). A missing required parameter or
		// an unknown code returns null instead of a result map, so callers must handle null.
		if (sOperationCode.equals("beginListen")||sOperationCode.equals("start")) {
			iResultCode = beginListen();
		} else if (sOperationCode.equals("closeSocketSvr")||sOperationCode.equals("stop")) {
			iResultCode = closeSocketSvr();
		} else if (sOperationCode.equals("sendToAllConn")) {
			if (data == null)
				return null;
			// getBytes encodes with the platform default charset.
			iResultCode = sendToAllConn(data.getBytes());
		} else if (sOperationCode.equals("sendToConnGroup")) {
			if (data == null || group == null || group.equals(""))
				return null;
			iResultCode = sendToConnGroup(data.getBytes(), group);
		} else if (sOperationCode.equals("sendToConn")
				|| sOperationCode.equals("SendToSpecConn")) {
			if (data == null || clientName == null || clientName.equals(""))
				return null;
			iResultCode = sendToConn(data.getBytes(), clientName);
		} else if (sOperationCode.equals("putSendMsg")) {
			if (data == null || clientName == null || clientName.equals(""))
				return null;
			iResultCode = putSendMsg(data.getBytes(), clientName);
		} else if (sOperationCode.equals("receiveDataFromConn")) {
			if (clientName == null || clientName.equals(""))
				return null;
			StringBuffer response = new StringBuffer();
			// waitLen goes in the position named waitSeconds, and the received text is stored
			// under "response".
			iResultCode = receiveDataFromConn(response, startStr, endStr, waitLen, waitMillSecs, clientName);
			operationMap.put("response", response.toString());
		} else if (sOperationCode.equals("executeOpt")) {
			if (cmd == null || clientName == null || clientName.equals(""))
				return null;

			Map executeResult = executeOpt(cmd.getBytes(), clientName, waitMillSecs);

			// executeOpt's "returnCode" string becomes the numeric code, falling back to 0.
			// copyToMap then copies every entry, and its copied returnCode is replaced below by
			// this parsed value.
			iResultCode = CommonFun.toInt((String) executeResult.get("returnCode"), 0);
			copyToMap(operationMap, executeResult);

		} else if (sOperationCode.equals("closeConn")) {
			if (clientName == null || clientName.equals(""))
				return null;
			iResultCode = closeConn(clientName);

		} else if (sOperationCode.equals("setGroupForConn")) {
			if (clientName == null || clientName.equals(""))
				return null;
			if (group == null || group.equals(""))
				return null;
			iResultCode = setGroupForConn(clientName, group);

		} else {
			return null;
		}
		StringBuffer sResult = new StringBuffer();
		sResult.append(iResultCode);
		operationMap.put("returnCode", sResult);
		return operationMap;
	}

	/**
	 * Stores each value's toString in a new StringBuffer under the same key, overwriting existing
	 * keys; a null map copies nothing.
	 */
	private static int copyToMap(HashMap object, Map properties) {
		if (properties == null)
			return 0;
		for (Iterator it = properties.keySet().iterator(); it.hasNext();) {
			String sKey = it.next().toString();
			String sValue = properties.get(sKey).toString();
			object.put(sKey, new StringBuffer().append(sValue));
		}
		return 0;
	}

	/**
	 * 调用连接对象的起始操作
	 */
	protected synchronized int beginListen() {
		// These methods are synchronized on this proxy, so operations through one proxy run one at
		// a time, and a long receive or executeOpt holds the others back.
		if (socketSvr == null)
			return AsigConstant.R_ERRORBASECONFIG;
		return socketSvr.beginListen();

	}

	protected synchronized int closeSocketSvr() {
		if (socketSvr == null)
			return AsigConstant.R_ERRORBASECONFIG;
		return socketSvr.closeSocketSvr();
	}

	protected synchronized int closeConn(String sName) {
		if (socketSvr == null)
			return AsigConstant.R_ERRORBASECONFIG;
		return socketSvr.closeConn(sName);
	}

	/**
	 * 远程调用“发送信息”操作
	 * 
	 * @param bWrite
	 *            byte[]
	 * @return int
	 */
	protected synchronized int sendToAllConn(byte bWrite[]) {
		if (socketSvr == null)
			return AsigConstant.R_ERRORBASECONFIG;
		return socketSvr.sendToAllConn(bWrite);
	}

	protected synchronized int sendToConnGroup(byte bWrite[], String groupName) {
		if (socketSvr == null)
			return AsigConstant.R_ERRORBASECONFIG;
		return socketSvr.sendToConnGroup(bWrite, groupName);
	}

	protected synchronized int putSendMsg(byte bWrite[], String sName) {
		if (socketSvr == null)
			return AsigConstant.R_ERRORBASECONFIG;
		return socketSvr.putSendMsg(bWrite, sName);
	}

	/**
	 * 远程调用“发送信息”操作
	 * 
	 * @param bWrite
	 *            byte[]
	 * @param sName
	 *            String
	 * @return int
	 */
	protected synchronized int sendToConn(byte bWrite[], String sName) {
		if (socketSvr == null)
			return AsigConstant.R_ERRORBASECONFIG;
		return socketSvr.sendToConn(bWrite, sName);
	}

	/**
	 * 远程调用“向指定连接接收数据”操作
	 * 
	 * @param response
	 *            StringBuffer
	 * @param sHeadString
	 *            String
	 * @param sEndString
	 *            String
	 * @param waitSeconds
	 *            int
	 * @param waitMillSecs
	 *            int
	 * @param clientName
	 *            String
	 * @return int
	 */
	protected synchronized int receiveDataFromConn(StringBuffer response, String sHeadString, String sEndString,
			int waitSeconds, int waitMillSecs, String clientName) {
		if (socketSvr == null)
			return AsigConstant.R_ERRORBASECONFIG;
		return socketSvr.receiveDataFromConn(response, sHeadString, sEndString, waitSeconds, waitMillSecs, clientName);
	}

	/**
	 * 远程调用“执行连接中的操作”操作
	 */
	protected synchronized Map executeOpt(byte data[], String appointedConn, int waitMillSecs) {
		if (socketSvr == null) {
			// The String returnCode lets execute's cast and parse work just as with a real server
			// result.
			Properties noServer = new Properties();
			noServer.put("returnCode", "" + AsigConstant.R_ERRORBASECONFIG);
			return noServer;
		} else {
			return socketSvr.executeOpt(data, appointedConn, waitMillSecs);
		}
	}

	protected synchronized int setGroupForConn(String sName, String groupName) {
		if (socketSvr == null)
			return AsigConstant.R_ERRORBASECONFIG;
		return socketSvr.setGroupForConn(sName, groupName);
	}
}
