package com.lanrolin.asig.socket;

import com.lanrolin.asig.common.MyLog;
import com.lanrolin.asig.main.ProtocolManager;
import com.lanrolin.asig.main.ProtocolParam;

import java.nio.channels.SocketChannel;

/**
 * @function 提供基本的连接模块
 * 
 */
public class SocketConnectionSession extends SocketConnection{
	
	private ProtocolParam baseParam;
	
	/**
	 * 初始化连接
	 *
	 * @param accessCode
	 * @param socket
	 * @return  int
	 * 
	 */
	@SuppressWarnings("unchecked")
	protected synchronized int init(String accessCode, SocketChannel socket) {
		// Null when the access code is unknown. Logging is then muted and closeOtherConn returns
		// -1.
		baseParam = (ProtocolParam)ProtocolManager.getInstance().getProtocolArry().get(accessCode);
		this.socket = socket;
		return 0;
	}
	
	protected synchronized int closeOtherConn(String connName){
		if(baseParam == null || connName == null) return -1; 
		// A session may not close itself; returns -2.
		if(connName.equals(this.getName())) return -2;
		try {
			return SocketSvrManager.getInstance().getSocketSvr(baseParam.getAccessCode()).closeConn(connName);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * 核对日志级别，需要时记录日志
	 *
	 * @param logLevel
	 * @param logMessage
	 * 
	 */
	@Override
	protected void log(int logLevel, String logMessage){
		// Not synchronized: a relay session's sendMsg to its peer logs on the peer while this
		// session's thread holds its own lock, and the peer's thread may be doing the same.
		if (baseParam == null) return; 
        // logLevel is a bit mask that is logged only if all its bits are set in the configured
        // level. With level 5, a call with 4 logs, while 2 or 6 do not. A logLevel of 0 always
        // logs.
        if(((baseParam.getLogLevel() & logLevel) != logLevel) && (0 != logLevel)) return;
        MyLog.getInstance().log(0, logLevel, baseParam.getAccessCode(), logMessage);
	}

	/**   
     *    
     * get property: baseParam.   
     *    
     * @return  Returns the baseParam.   
     */
	public synchronized ProtocolParam getBaseParam() {
		return baseParam;
	}

}
