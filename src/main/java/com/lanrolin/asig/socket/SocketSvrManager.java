/*
 * Builds, once per process, a map from protocol access code to configured SocketSvr TCP servers,
 * and starts, stops and reports on them. getInstance creates the single instance and fills the map
 * through loadCfg. loadCfg reads each tcpServer baseConfig node and pairs it with the
 * ProtocolParam that ProtocolManager already holds for the node's code, so ProtocolManager's
 * configuration must be loaded first. Servers listen only when startAll, getSocketSvr or a reload
 * replacement calls beginListen. Readers use getSocketSvrArry, which returns a copy, so state
 * reports and the proxies iterate without holding this object's lock.
 */
package com.lanrolin.asig.socket;

import com.lanrolin.asig.common.AsigConstant;
import com.lanrolin.asig.common.CommonFun;
import com.lanrolin.asig.common.MyLog;
import com.lanrolin.asig.common.XmlStrParser;
import com.lanrolin.asig.main.ProtocolManager;
import com.lanrolin.asig.main.ProtocolParam;

import java.util.HashMap;
import java.util.Iterator;

/**
 * @Description: 启动多个tcp服务端，并保存到SocketSvrManage对象列表中。
 */
public class SocketSvrManager {
	/**
	 * SocketSvrManage 对象生成器
	 */
	private SocketSvrManager() {
	}

	/**
	 * 每个服务名对应一个SocketSvr对象。
	 */
	private HashMap socketSvrMap = new HashMap();

	/**
	 * 单件模式，保存这个对象 instance
	 */
	private static SocketSvrManager instance = null;

	/**
	 * 单件模式，返回这个对象,如果对象为null新建再返回
	 * 
	 * @return SocketSvrManager
	 */
	public synchronized static SocketSvrManager getInstance() {
		// Creation and loading happen under the class lock, so concurrent first callers all
		// receive one instance whose loadCfg has already run.
		if (instance == null) {
			instance = new SocketSvrManager();
			instance.loadCfg();
		}
		return instance;
	}

	/**
	 * Reloading overwrites entries that share an access code, closing a listening server and
	 * starting its replacement, and never removes entries that are gone from the configuration.
	 */
	public synchronized int reLoadCfg() {
		return this.loadCfg();
	}

	/**
	 * 从配置文件中，获得配置信息
	 * 
	 * @return int
	 */
	private synchronized int loadCfg() {
		// Returns the number of baseConfig nodes visited, skipped ones included, or
		// R_ERRORBASECONFIG when ProtocolManager has no configuration document; e.g. three nodes,
		// one with an unknown code, give 3 and log "Total Protocol is 3", while only two servers
		// go into the map.
		int iV = 0;
		try {
			XmlStrParser xmlParser = new XmlStrParser();
			// The log root path is tried first, and the bare file name only when that open reports
			// the file as not found.
			iV = xmlParser.open(MyLog.getInstance().getRootPath() + AsigConstant.MainCfgFile);
			if (iV == XmlStrParser.ERR_NOFOUNDFILE) {
				iV = xmlParser.open(AsigConstant.MainCfgFile);
			}
			if (ProtocolManager.getInstance().getCfgDocument() == null) {
				MyLog.getInstance().log(AsigConstant.LOG_MAIN, "SocketSvrManager loadCfg fail!");
				return AsigConstant.R_ERRORBASECONFIG;
			}
			// The nodes read below come from ProtocolManager's parsed document; a negative result
			// means that document could not be opened.
			iV = xmlParser.openFromDocument(ProtocolManager.getInstance().getCfgDocument());
			if (iV < 0) {
				return AsigConstant.R_ERRORBASECONFIG;
			}
			xmlParser.getNodeList("root\\tcpServer\\baseConfig");
			int i;

			int iProtocolCount = xmlParser.getTotalNode();
			for (i = 0; i < iProtocolCount; i++) {
				// getElement selects node i, so the getKey calls that follow read that node's
				// attributes.
				xmlParser.getElement(i);

				/************* 为空直接跳过节点 *************/
				if (ProtocolManager.getInstance().getProtocolArry()
						.get(xmlParser.getKey("code")) == null)
					continue;

				SocketSvr oSocketSvr = new SocketSvr();
				String sCode = xmlParser.getKey("code");
				oSocketSvr.setBaseParam((ProtocolParam) ProtocolManager.getInstance().getProtocolArry().get(sCode));
				String sValue = xmlParser.getKey("onMessageJavaBean");
				// A node without onMessageJavaBean gets SocketConnectionSession as its connection
				// class.
				if (sValue.equals("")) {
					sValue = "com.lanrolin.asig.socket.SocketConnectionSession";
				}
				oSocketSvr.setConnectClassName(sValue);
				oSocketSvr.setSvrIP(xmlParser.getKey("ip"));
				// A port that toInt cannot turn into a number falls back to 0.
				oSocketSvr.setPort(CommonFun.toInt(xmlParser.getKey("port"), 0));
				sValue = xmlParser.getKey("registerString");
				// Each register string also accepts a capitalized attribute name, read only when
				// the lowercase attribute gives an empty string.
				if (sValue.equals(""))
					sValue = xmlParser.getKey("RegisterString");
				oSocketSvr.setRegisterString(sValue);
				sValue = xmlParser.getKey("registerOkString");
				if (sValue.equals(""))
					sValue = xmlParser.getKey("RegisterOkString");
				oSocketSvr.setRegisterOkString(sValue);
				sValue = xmlParser.getKey("registerFailString");
				if (sValue.equals(""))
					sValue = xmlParser.getKey("RegisterFailString");
				oSocketSvr.setRegisterFailString(sValue);

				oSocketSvr.setHeartBeatString(xmlParser.getKey("heartBeatString"));
				oSocketSvr.setHeartBeatOkString(xmlParser.getKey("heartBeatOkString"));
				// heartBeatTime and maxTimeOfNoMsg fall back to 0 in the same way as the port.
				oSocketSvr.setHeartBeatTime(CommonFun.toInt(xmlParser.getKey("heartBeatTime"), 0));
				oSocketSvr.setMaxTimeOfNoMsg(CommonFun.toInt(xmlParser.getKey("maxTimeOfNoMsg"), 0));
				oSocketSvr.setProxyInterfaceCode(xmlParser.getKey("poxyTcpClient"));

				// The map key is the protocol's access code, not the node's code, so a later node
				// with the same access code replaces the earlier one. A replaced server that is
				// listening is closed first, and the new one listens in its place.
				SocketSvr oOldSvr = (SocketSvr) socketSvrMap.get(oSocketSvr.getBaseParam().getAccessCode());
				// A replaced server that is not alive is simply dropped, and a new access code is
				// stored without listening; both wait for startAll or getSocketSvr to begin
				// listening.
				if (oOldSvr != null && oOldSvr.isAlive()) {
					oOldSvr.closeSocketSvr();
					oSocketSvr.beginListen();
				}
				socketSvrMap.put(oSocketSvr.getBaseParam().getAccessCode(), oSocketSvr);

			}

			// After a complete loop, i equals iProtocolCount.
			iV = i;
			MyLog.getInstance().log(AsigConstant.LOG_MAIN,
					"Init SocketSvrManage finished, Total Protocol is " + i);
		} catch (Exception e) {
			// On an exception the loop stops where it was, servers already put stay in the map,
			// and the return value is whatever iV last held rather than a node count.
			MyLog.getInstance().log(AsigConstant.LOG_MAIN, "SocketSvrManage loadCfg() return fail.");
		}
		return iV;
	}

	/**
	 * 获得所要服务的SocketSvr
	 * 
	 * @param sAccessCode
	 *            String
	 * 
	 * @return SocketSvr
	 */
	public synchronized SocketSvr getSocketSvr(String sAccessCode) {
		if (getInstance() == null)
			return null;
		SocketSvr oSocketSvr = (SocketSvr) instance.socketSvrMap.get(sAccessCode);

		if (oSocketSvr == null)
			return null;

		// Listening starts lazily on lookup: a server neither marked as already run nor alive gets
		// beginListen, so callers get a listening server without calling startAll. An unknown
		// access code gives null.
		if (!oSocketSvr.isAlreadyRun() && !oSocketSvr.isAlive())
			oSocketSvr.beginListen();
		return oSocketSvr;
	}

	public synchronized int closeSocketSvr(String sAccessCode) {
		if (getInstance() == null)
			return AsigConstant.R_ERRORBASECONFIG;
		SocketSvr oSocketSvr = (SocketSvr) instance.socketSvrMap.get(sAccessCode);

		if (oSocketSvr == null)
			return AsigConstant.R_ERRORBASECONFIG;

		// Returns 0 once the server is found, whatever the server's own close returns; only an
		// unknown access code yields R_ERRORBASECONFIG.
		oSocketSvr.closeSocketSvr();
		return 0;
	}

	/**
	 * 启动所有socketSvr服务。
	 */
	public synchronized int startAll() {
		MyLog.getInstance().log(AsigConstant.LOG_MAIN, "Begin start all socket server....");
		// Iterates a copy of the map and returns 0 without checking each beginListen result.
		Iterator it = getSocketSvrArry().keySet().iterator();
		while (it.hasNext()) {
			String sKey = it.next().toString();
			SocketSvr oSocketSvr = (SocketSvr) SocketSvrManager.getInstance().getSocketSvrArry().get(sKey);
			oSocketSvr.beginListen();
		}
		MyLog.getInstance().log(AsigConstant.LOG_MAIN, "Already start all socket server.");
		return 0;
	}

	/**
	 * 停止所有socketSvr服务。
	 */
	public synchronized int stopAll() {
		MyLog.getInstance().log(AsigConstant.LOG_MAIN, "Begin stop all socket server....");
		Iterator it = getSocketSvrArry().keySet().iterator();
		while (it.hasNext()) {
			String sKey = it.next().toString();
			// Stopping goes through the SocketSvrProxy that ProtocolManager holds under each
			// access code, so each server is closed through the SocketSvr that proxy cached in its
			// init.
			SocketSvrProxy oSocketSvrProxy = (SocketSvrProxy) ProtocolManager.getInstance().getOperationClass(sKey);
			oSocketSvrProxy.closeSocketSvr();
		}
		MyLog.getInstance().log(AsigConstant.LOG_MAIN, "Already stop all socket server.");
		return 0;
	}

	/**
	 * 返回主机类表 HASHMAP类型
	 * 
	 * @return HashMap
	 */
	public synchronized HashMap getSocketSvrArry() {
		// Shallow copy: the SocketSvr objects are shared and only the map is new, so callers may
		// change keys in the copy without touching the manager's map.
		HashMap socketSvrMap_temp = new HashMap();
		synchronized (this) {
			Iterator it = socketSvrMap.keySet().iterator();
			while (it.hasNext()) {
				String sKey = it.next().toString();
				socketSvrMap_temp.put(sKey, (SocketSvr) socketSvrMap.get(sKey));
			}

		}
		return socketSvrMap_temp;
	}

	/**
	 * 获得所有的连接的socketSvr的状态。
	 */
	public HashMap getSocketSvrState(String sSvr) {
		MyLog.getInstance().log(AsigConstant.LOG_DEBUG, "SocketSvrManage getSocketSvrState() begin..");
		HashMap socketSvrArry = getSocketSvrArry();
		HashMap allHashMap = new HashMap();
		Iterator it = socketSvrArry.keySet().iterator();
		while (it.hasNext()) {
			String sKey = it.next().toString();
			// A null or empty sSvr selects every server; any other value selects only the server
			// with that access code, giving an empty map when none matches.
			if (sSvr != null && !sSvr.equals(""))
				if (!sSvr.equals(sKey))
					continue;
			SocketSvr oSocketSvrTmp = (SocketSvr) socketSvrArry.get(sKey);
			MyLog.getInstance().log(AsigConstant.LOG_DEBUG, "SocketSvrManage getSocketSvrState(),SocketSvr("
					+ sKey + ") getSocketSvrConnectionState() begin...");
			// Each access code maps to the per-connection map that getSocketSvrConnectionState
			// returns for a null argument; this method is not synchronized and works on the
			// snapshot.
			HashMap sResultMap = oSocketSvrTmp.getSocketSvrConnectionState(null);
			MyLog.getInstance().log(AsigConstant.LOG_DEBUG, "SocketSvrManage getSocketSvrState(),SocketSvr("
					+ sKey + ") getSocketSvrConnectionState() return.");
			allHashMap.put(sKey, sResultMap);

		}
		MyLog.getInstance().log(AsigConstant.LOG_DEBUG, "SocketSvrManage getSocketSvrState() return.");
		return allHashMap;
	}

	/**
	 * 获得所有的连接的socketSvr的状态。
	 */
	public String getSocketSvrStateTxt(String sSvr) {
		// Renders the state as an HTML table with one row per connection entry, whose first four
		// cells repeat the server's protocol data.
		HashMap autoClientState = getSocketSvrState(sSvr);
		StringBuffer sb = new StringBuffer();
		sb.append("<table border=\"1\">");
		sb.append("<tr>");
		sb.append("<th scope=\"col\">");
		sb.append("accessCode");
		sb.append("</th>");
		sb.append("<th scope=\"col\">");
		sb.append("description");
		sb.append("</th>");
		sb.append("<th scope=\"col\">");
		sb.append("protocolType");
		sb.append("</th>");
		sb.append("<th scope=\"col\">");
		sb.append("logLevel");
		sb.append("</th>");
		sb.append("<th scope=\"col\">");
		sb.append("key");
		sb.append("</th>");
		sb.append("<th scope=\"col\">");
		sb.append("name");
		sb.append("</th>");
		sb.append("<th scope=\"col\">");
		sb.append("remoteIp");
		sb.append("</th>");
		sb.append("<th scope=\"col\">");
		sb.append("remotePort");
		sb.append("</th>");
		sb.append("<th scope=\"col\">");
		sb.append("startTime");
		sb.append("</th>");
		sb.append("<th scope=\"col\">");
		sb.append("endTime");
		sb.append("</th>");
		sb.append("<th scope=\"col\">");
		sb.append("state");
		sb.append("</th>");
		sb.append("<th scope=\"col\">");
		sb.append("keepTime");
		sb.append("</th>");
		sb.append("<th scope=\"col\">");
		sb.append("lengthOfBuffer");
		sb.append("</th>");
		sb.append("</tr>");
		Iterator it = autoClientState.keySet().iterator();
		while (it.hasNext()) {
			String sKey = it.next().toString();
			if (sSvr != null && !sSvr.equals(""))
				if (!sSvr.equals(sKey))
					continue;
			// A server that left the map after the state was gathered is skipped.
			SocketSvr oSocketSvr = (SocketSvr) SocketSvrManager.getInstance().getSocketSvrArry().get(sKey);
			if (oSocketSvr == null) {
				continue;
			}
			HashMap clientState = (HashMap) autoClientState.get(sKey);
			Iterator it1 = clientState.keySet().iterator();
			while (it1.hasNext()) {
				String sKey1 = it1.next().toString();

				sb.append("<tr>");
				sb.append("<td>");
				sb.append(sKey);
				sb.append("</td>");
				sb.append("<td>");
				sb.append(oSocketSvr.getBaseParam().getDescription());
				sb.append("</td>");
				sb.append("<td>");
				sb.append(oSocketSvr.getBaseParam().getProtocolType());
				sb.append("</td>");
				sb.append("<td>");
				// The log level is shown in hexadecimal, e.g. 255 becomes "ff".
				sb.append(Integer.toHexString(oSocketSvr.getBaseParam().getLogLevel()));
				sb.append("</td>");
				sb.append("<td>");
				sb.append(sKey1);
				sb.append("</td>");

				HashMap clientState1 = (HashMap) clientState.get(sKey1);
				sb.append("<td>");
				sb.append(clientState1.get("name"));
				sb.append("</td>");
				sb.append("<td>");
				sb.append(clientState1.get("remoteIp"));
				sb.append("</td>");
				sb.append("<td>");
				sb.append(clientState1.get("remotePort"));
				sb.append("</td>");
				sb.append("<td>");
				sb.append(clientState1.get("startTime"));
				sb.append("</td>");
				sb.append("<td>");
				// A null endTime leaves the cell empty instead of printing "null".
				if (clientState1.get("endTime") != null)
					sb.append(clientState1.get("endTime"));
				sb.append("</td>");
				sb.append("<td>");
				sb.append(clientState1.get("state"));
				sb.append("</td>");
				sb.append("<td>");
				sb.append(clientState1.get("keepTime"));
				sb.append("</td>");
				sb.append("<td>");
				sb.append(clientState1.get("lengthOfBuffer"));
				sb.append("</td>");

			}

		}
		sb.append("</tr>");
		sb.append("</table>");
		// Legend for the state column codes 0 to 3, written in Chinese.
		sb.append("注:state 0 连接关闭 1 开始连接 2 连接正常 3 开始关闭   ");

		return sb.toString();
	}

}
