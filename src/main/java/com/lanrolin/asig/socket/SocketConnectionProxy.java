/*
 * Relays raw bytes between two connections with no protocol of its own. start copies the settings
 * of the configured client named by interfaceCode into a new SocketCli, connects it, and links the
 * new connection and this session as each other's connProxy. Each received buffer is then
 * forwarded whole to the peer. Closing either side unlinks both and stops the peer. start only
 * succeeds when the outgoing client's connection class is also SocketConnectionProxy.
 */
package com.lanrolin.asig.socket;

import com.lanrolin.asig.common.AsigConstant;

/**
 * @function 提供套接字连接代理，用于转发数据
 * 属于没有协议的透传方式
 */
public class SocketConnectionProxy extends SocketConnectionSession {
	
	private String interfaceCode = "";
	private SocketConnectionSession connProxy;
	
	@Override
	protected synchronized int start() {
		// interfaceCode must be set through setProxyInterfaceCode before start.
		if (interfaceCode.equals("")) return AsigConstant.R_ERRORCONFIG;
		// A session that is already linked is not started again.
		if(connProxy != null) return -1;
		// The registered client serves only as a template, and its own connection is left
		// untouched.
		SocketCli socketCli = new SocketCli();
		SocketCli socketCliTmp;
		if (null == SocketCliManager.getInstance().getSocketCliArry().get(interfaceCode)){
			return AsigConstant.R_ERRORCONFIG;
		}
		socketCliTmp = (SocketCli)SocketCliManager.getInstance().getSocketCliArry().get(interfaceCode);
		socketCli.setBaseParam(socketCliTmp.getBaseParam());
		socketCli.setSvrIP(socketCliTmp.getSvrIP());
		socketCli.setPort(socketCliTmp.getPort());
		socketCli.setConnectClassName(socketCliTmp.getConnectClassName());
		socketCli.setHeartBeatString(socketCliTmp.getHeartBeatString());
		socketCli.setHeartBeatOkString(socketCliTmp.getHeartBeatOkString());
		socketCli.setHeartBeatTime(socketCliTmp.getHeartBeatTime());
		socketCli.setMaxTimeOfNoMsg(socketCliTmp.getMaxTimeOfNoMsg());
		socketCli.setRegisterString(socketCliTmp.getRegisterString());
		socketCli.setRegisterOkString(socketCliTmp.getRegisterOkString());
		socketCli.setRegisterFailString(socketCliTmp.getRegisterFailString());
		// Only a connect result of 2 counts as success here; any other value aborts before any
		// linking.
		if(2 != socketCli.connect()) return -1;
		connProxy = socketCli.getSocketCon();
		try
		{
			((SocketConnectionProxy)connProxy).setConnProxy(this);
		}catch(Exception e)
		{
			// Reached when the new connection is not a SocketConnectionProxy and the cast fails;
			// the just-opened client is closed and start fails.
			e.printStackTrace();
			socketCli.disConnect();
			return -1;
		}
		// The base start runs only after both links are in place, so incoming data already has a
		// peer to go to.
		return super.start();
	}
	
	@Override
	protected synchronized int dealMsg(){
		
		byte[] message = getBytesFromBuffer(0);	
		if(connProxy != null)
			connProxy.sendMsg(message);
		// The buffer is cleared even with no peer, so bytes that arrive while the session is
		// unlinked are dropped.
		clearBuffer();

		return 0;
	}
	
	@Override
	protected void onClose(){
		super.onClose();
		// Closing either side stops its peer as well. The pair is unlinked first, under one lock
		// for all relays, so that the peer's own onClose does not stop this side in turn while
		// this thread waits for the peer's thread to end.
		SocketConnectionSession peer;
		synchronized (SocketConnectionProxy.class) {
			peer = connProxy;
			connProxy = null;
			if (peer instanceof SocketConnectionProxy)
				((SocketConnectionProxy)peer).connProxy = null;
		}
		if (peer != null)
			peer.stop();
	}

	protected synchronized SocketConnectionSession getConnProxy() {
		return connProxy;
	}

	/**
	 * Called from the peer's start to link the two sessions back to each other.
	 */
	protected synchronized void setConnProxy(SocketConnectionSession connProxy) {
		this.connProxy = connProxy;
	}

	protected synchronized String getProxyInterfaceCode() {
		return interfaceCode;
	}

	protected synchronized void setProxyInterfaceCode(String interfaceCode) {
		this.interfaceCode = interfaceCode;
	}

}
