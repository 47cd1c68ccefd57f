/*
 * Keeps one lazily built registry of TCP client connections, keyed by access code and read from
 * the "root\tcpClient\baseConfig" nodes of the configuration document that ProtocolManager holds.
 * An entry is created only when its "code" matches a loaded ProtocolParam, and it is filled with
 * the server address, registration and heartbeat strings, and timing values. getSocketCli connects
 * or reconnects a client on demand. startAll and stopAll instead go through the per-code
 * SocketCliProxy operations that ProtocolManager supplies. Public methods lock the single
 * instance, and reLoadCfg stops the clients before the map is cleared and rebuilt.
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

public class SocketCliManager {
	
	private static SocketCliManager instance = null;
	/*
	 * socketCliMap<String accessCode,SocketCli socketCli> 
	 * 管理所有客户端
	 */
	private HashMap socketCliMap = new HashMap();
	
	
	private SocketCliManager() {
		super();
	}	
	
	/**
	 * 获取实例对象
	 *
	 * @return SocketCliManager
	 * 
	 */
	public static synchronized SocketCliManager getInstance() {
		if (null == instance) {
			instance = new SocketCliManager();
			// loadCfg runs inside the synchronized getInstance, so the first caller builds the map
			// before any other thread gets the instance; its result is discarded, so a failed load
			// leaves an empty map.
			instance.loadCfg();
		}
		
		return instance;
	}
	
	/**
	 * Stop all clients and reload config
	 *
	 * @return int <0:fail
	 * 
	 */
	public synchronized int reLoadCfg(){
		// stopAll must come first because it finds the proxies through the current map's keys;
		// after loadCfg clears the map those clients could no longer be reached to disconnect.
		stopAll();
		
		return instance.loadCfg();
	}
	
	/**
	 * Load config from config document, init socket clients
	 *
	 * @return int <0:fail, >=0:succ , return protocolCliSvrTotal
	 * 
	 */
	@SuppressWarnings("unchecked")
	private synchronized int loadCfg(){
		int i,iRecCount;
		SocketCli socketCli = null;
		XmlStrParser xmlParser=new XmlStrParser();
		ProtocolParam protocolParam = null;
		
		// Cleared before the configuration checks, so a missing or unreadable document leaves an
		// empty registry rather than stale entries.
		instance.socketCliMap.clear();
		
		if (null == ProtocolManager.getInstance().getCfgDocument()){
            MyLog.getInstance().log(AsigConstant.LOG_MAIN,"SocketCliManager loadCfg fail!");			 
			return AsigConstant.R_ERRORBASECONFIG;
		}
		
		/* read config */
		if ((i=xmlParser.openFromDocument(ProtocolManager.getInstance().getCfgDocument())) < 0) return  AsigConstant.R_ERRORBASECONFIG;
	
		xmlParser.getNodeList("root\\tcpClient\\baseConfig");
		// i is reused as the node index and is also the value returned, so it counts skipped nodes
		// too: with 3 nodes whose second code is unknown, 3 is returned but only 2 clients are
		// stored.
		i=0;
		iRecCount=xmlParser.getTotalNode();
		
		try {
			while(i<iRecCount) {
				xmlParser.getElement(i);
				// A node whose code has no loaded ProtocolParam is skipped without a client.
				protocolParam = (ProtocolParam)ProtocolManager.getInstance().getProtocolArry().get(xmlParser.getKey("code"));
				if (null == protocolParam){
					i++;
					continue;
				}
				socketCli = new SocketCli();
				socketCli.setBaseParam(protocolParam);
				socketCli.setSvrIP(xmlParser.getKey("ip"));
				// parseInt throws on a missing or non-numeric port, and the catch below ends the
				// whole loop: if node 1 fails, node 0 is kept and 1 is returned.
				socketCli.setPort(Integer.parseInt(xmlParser.getKey("port")));				
				if (xmlParser.getKey("autoConnection").equalsIgnoreCase("true")){
					socketCli.setAutoConnection(true);
				} else {
					socketCli.setAutoConnection(false);
				}
				socketCli.setConnectClassName(xmlParser.getKey("onMessageJavaBean"));
	            // An empty onMessageJavaBean falls back to the plain SocketConnectionSession
	            // class.
	            if (socketCli.getConnectClassName().equals("")){
	            	socketCli.setConnectClassName("com.lanrolin.asig.socket.SocketConnectionSession");
	            }
	            // The capitalised key is read first and the lower-case spelling only when it is
	            // empty; the two keys after this work the same way.
	            String strRegStr = xmlParser.getKey("RegisterString");
	            if (strRegStr.equals("")){
	            	strRegStr = xmlParser.getKey("registerString");
	            }
	            
				socketCli.setRegisterString(strRegStr);
				
				strRegStr = xmlParser.getKey("RegisterOkString");
				if (strRegStr.equals("")){
					strRegStr = xmlParser.getKey("registerOkString");
				}
				socketCli.setRegisterOkString(strRegStr);
				
				strRegStr = xmlParser.getKey("RegisterFailString");
				if (strRegStr.equals("")){
					strRegStr = xmlParser.getKey("registerFailString");
				}
				socketCli.setRegisterFailString(strRegStr);
				
				socketCli.setHeartBeatString(xmlParser.getKey("heartBeatString"));
				socketCli.setHeartBeatOkString(xmlParser.getKey("heartBeatOkString"));
				// Heartbeat time and maximum no-message time pass 0 as the fallback to
				// CommonFun.toInt.
				socketCli.setHeartBeatTime(CommonFun.toInt(xmlParser.getKey("heartBeatTime"),0));
				socketCli.setMaxTimeOfNoMsg(CommonFun.toInt(xmlParser.getKey("maxTimeOfNoMsg"),0));
				// The client's current reconnect time is passed as the fallback, so the
				// SocketCli's own default stays when the key is unset.
				socketCli.setReConnectTime(CommonFun.toInt(xmlParser.getKey("reConnectTime"),socketCli.getReConnectTime()));
				// A later node with the same access code replaces the earlier entry, though i
				// still counts both.
				instance.socketCliMap.put(socketCli.getBaseParam().getAccessCode(), socketCli);
				i++;
			}
		} catch(Exception ee){
			ee.printStackTrace();
            MyLog.getInstance().log(AsigConstant.LOG_MAIN,"Init SocketCliManage occur Exception:"+ ee.toString());			 
		}	
        MyLog.getInstance().log(AsigConstant.LOG_MAIN,"Init SocketCliManage finished, Total Protocol is "+ i );

		return i;
	}
	
	/**
	 * close socketCli
	 *
	 * @param protocolParam
	 * @return int   返回值   0:已断开或无连接，-1:传入参数为空,-2:无此连接
	 * 
	 */
	@SuppressWarnings("unchecked")
	public synchronized int closeSocketCli(ProtocolParam protocolParam){
		if (null == protocolParam){
			return -1;
		}
		String accessCode = protocolParam.getAccessCode();
		if (null == SocketCliManager.getInstance()) return -1;
		SocketCli  socketCli = null;
		
		socketCli = (SocketCli)(instance.socketCliMap.get(accessCode));
		if (null == socketCli)
		{
			return -2;
		}
		// A client that has never been given a connection counts as already closed and returns 0.
		if (socketCli.getSocketCon() == null){
			return 0;
		}
		// Only a connected socket is disconnected; one that exists but is not connected also gives
		// 0.
		if (socketCli.getSocketCon().isConnected())
		{
			socketCli.disConnect();
		}

		return 0;
	}
	
	/**
	 * get socketCli, connect it if not connected
	 *
	 * @param protocolParam
	 * @return SocketCli   返回值 null-failed
	 * 
	 */
	@SuppressWarnings("unchecked")
	public synchronized SocketCli getSocketCli(ProtocolParam protocolParam){
		SocketCli  socketCli = null;
		if (null == protocolParam){
			return null;
		}
		String accessCode = protocolParam.getAccessCode();
		if (null == SocketCliManager.getInstance()) return null;
		
		socketCli = (SocketCli)(instance.socketCliMap.get(accessCode));
		if (null == socketCli)
		{
			return null;
		}
		// A first use with no connection object calls connect, while an existing but dropped
		// connection calls reConnect. Their results are not checked, so null comes back only for a
		// null parameter or an unknown access code.
		if (socketCli.getSocketCon() == null){
			socketCli.connect();
		}else {
			if (!socketCli.getSocketCon().isConnected()){
				MyLog.getInstance().log(AsigConstant.LOG_DEBUG,"取得现有的客户端" + accessCode + "!,但不是isAlive()\r\n");
				socketCli.reConnect();
			}
		} 

		return socketCli;
	}
	
	/**
	 * start all auto-connecting socket cli in list
	 *
	 * @return int 0成功
	 * 
	 */
	@SuppressWarnings("unchecked")
	public synchronized int startAll(){
		Iterator iteratorArry;
		String connName;
		
		MyLog.getInstance().log(AsigConstant.LOG_MAIN,"Begin start all socket client....");
		
		iteratorArry=this.getSocketCliArry().keySet().iterator();
		while (iteratorArry.hasNext())   
		{  
			connName=iteratorArry.next().toString();   
			// Relies on ProtocolManager having a SocketCliProxy operation registered under each
			// client's access code; the proxy's own client is consulted, not the map value.
			SocketCliProxy operationClass = (SocketCliProxy)ProtocolManager.getInstance().getOperationClass(connName);
			// Only clients configured with autoConnection="true" are connected here.
			if (operationClass.getSocketCli().isAutoConnection()){
				operationClass.connect();
			}
		}
		
		MyLog.getInstance().log(AsigConstant.LOG_MAIN,"Already start all socket client.");
		
		return 0;
	}
	
	/**
	 * stop all socket cli in list
	 *
	 * @return int 0成功
	 * 
	 */
	@SuppressWarnings("unchecked")
	public synchronized int stopAll(){
		Iterator iteratorArry;
		String connName;
		
		MyLog.getInstance().log(AsigConstant.LOG_MAIN,"Begin stop all socket client....");
		
		iteratorArry=this.getSocketCliArry().keySet().iterator();
		while (iteratorArry.hasNext())   
		{  
			connName=iteratorArry.next().toString();   
			SocketCliProxy operationClass = (SocketCliProxy)ProtocolManager.getInstance().getOperationClass(connName);
			// Every entry is disconnected, whatever its autoConnection setting.
			operationClass.disConnect();
		}
		
		MyLog.getInstance().log(AsigConstant.LOG_MAIN,"Already stop all socket client.");
		
		return 0;
	}

	/**   
     *    
     * get property: socketCliMap.   
     *    
     * @return  Returns the socketCliMap.   
     */   
	public synchronized HashMap getSocketCliArry() {
		// Returns the live map, not a copy; the lock covers only fetching the reference, and
		// SocketCliProxy and SocketConnectionProxy read entries from it directly.
		return socketCliMap;
	}

}
