/*
 * Timer callback for a TCP client connection. It takes the access code from the timer input and
 * checks that client's session state. Only when the state is 0 does it submit an autoReConnection
 * request for that code through a new service instance.
 */
package com.lanrolin.asig.socket;

import com.lanrolin.asig.main.AsigService;
import com.lanrolin.asig.timer.IOnTimer;

import java.util.HashMap;
import java.util.Map;

public class ReTcpCliConnection implements IOnTimer {
	public Map OnTimer(Map inParam) {
		Map outParam = new HashMap();
		// Stays empty when the timer supplies no parameter, and the empty string is then used as
		// the lookup key.
		String accessCode = "";

		try {
			if (inParam.get("inTimerParam") != null) {
				accessCode = (String) inParam.get("inTimerParam"); // 取出访问代码
			}

			outParam.put("returnCode", "0");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		StringBuffer xmlBuff = new StringBuffer();
		SocketCli renCli = ((SocketCli) SocketCliManager.getInstance().getSocketCliArry().get(accessCode));
		int iState = renCli.getSocketCon().getState();
		if (iState != 0) {
			return outParam; // 如果不是停止态就不启动
		}

		xmlBuff.append("<?xml version=\"1.0\"  encoding=\"GBK\"?>");
		xmlBuff.append("<root>");
		xmlBuff.append("<accessCode>" + accessCode + "</accessCode>");
		xmlBuff.append("<functionCode>autoReConnection</functionCode>");
		xmlBuff.append("<paramDoc></paramDoc>");
		xmlBuff.append("</root>");
		AsigService asigSvr = new AsigService();
		asigSvr.call(xmlBuff.toString());
		return outParam;
	}
}
