/*
 * Runs a non-blocking TCP listener on its own thread. beginListen binds the channel through
 * initializeOperations and starts run, which waits on a Selector in two-second slices. For each
 * accepted client, run builds a session object by reflection from connectClassName, hands it the
 * register and heartbeat settings, starts it, and files it in arrySocketCon under its "host[port]"
 * name. The send, group, receive, executeOpt, closeConn and state methods all find connections by
 * that name, most of them after copying the map under this object's monitor. closeSocketSvr clears
 * alreadyRun and wakes the selector, so the loop ends and closeAll stops every session and
 * releases the listener and selector.
 */
package com.lanrolin.asig.socket;

import com.lanrolin.asig.common.AsigConstant;
import com.lanrolin.asig.common.MyLog;
import com.lanrolin.asig.main.ProtocolParam;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The object is its own Runnable, so run executes on the thread that beginListen creates, and the
 * object's monitor guards the connection map and most accessors.
 */
public class SocketSvr implements Runnable {

	//运行参数
	private ProtocolParam baseParam = null;
	//服务器端口和IP
	private String svrIP = "";
	/**
	 * A value of zero or below makes beginListen return -1 before anything is opened.
	 */
	private int port = -1;
	/**
	 * Loaded with Class.forName for every accepted client, so it must name a class with a public
	 * no-argument constructor that can be cast to SocketConnectionSession.
	 */
	private String connectClassName = "";
	/**
	 * Empty means no proxy setup; any other value makes run cast each new session to
	 * SocketConnectionProxy, and a failed cast is caught there and stops that session.
	 */
	private String proxyInterfaceCode = "";
	//建立的所有通信对象列表
	private HashMap arrySocketCon = null;
	//监听服务
	private ServerSocketChannel socketListen = null;
	//Selector
	private Selector selector = null;
	//互斥锁
	private Object lock = null;
	//正在运行中
	private volatile boolean alreadyRun = false;
	//线程对象
	private Thread thread = null;
	//SocketSvrConnection参数，注册字符串，注册成功字符串，注册失败字符串，心跳包字符串，心跳包应答字符串,心跳发送时间间隔
	private String registerString = null;
	private String registerOkString = null;
	private String registerFailString = null;
	private String heartBeatString = null;
	private String heartBeatOkString = null;
	private int heartBeatTime = 0;
	//连接无消息最大时长
	private int maxTimeOfNoMsg = 0;
	
	/**
	 * 构造函数
	 */
	public SocketSvr(){
		// Keys are connection names of the form host address plus remote port in brackets; values
		// are the started session objects, mostly read and written under this object's monitor.
		arrySocketCon = new HashMap();
		// Guards the opening and closing of the selector and listening channel, separately from
		// the object monitor that guards the map.
		lock = new Object();
	}

	/**
	 * 开始接口。建立监听
	 * @return 负数=建立失败，0=已经成功建立。
	 */
	public synchronized int beginListen(){
		//先检查服务器端口号
		if(port<=0){
			return -1;
		}
		//建立监听
		int tmpInt = initializeOperations();
		// On failure initializeOperations has already closed whatever it opened, so nothing is
		// left bound here.
		if (tmpInt < 0) {
			this.logMessage(AsigConstant.LOG_MAIN,"SocketServer init fail! access code = " + baseParam.getAccessCode() 
					+ ",ip = " + svrIP + ",port = " + port + ",because initializeOperations fail.");
			return -2;
		} else {
			// Logged through MyLog directly, so it bypasses the level mask that logMessage
			// applies.
			MyLog.getInstance().log(AsigConstant.LOG_MAIN,"SocketServer init success! access code = " + baseParam.getAccessCode() 
					+ ",ip = " + svrIP + ",port = " + port );
		}
		//标志为运行状态
		this.alreadyRun = true;
		//建立线程运行
		if(isAlive()){
			// An earlier thread that is still alive is only reported at debug level; a second
			// thread is still created below.
			this.logMessage(AsigConstant.LOG_DEBUG, "SocketServer beginListen(" + baseParam.getAccessCode() + ") fail,because this.isAlive() == true .");
		}
		// alreadyRun was set true before start, so the loop condition already holds when run first
		// tests it.
		this.thread = new Thread(this);
		this.thread.start();
		
		return 0;
	}
	
	/**
	 * Only one thread runs this loop; the two-second select timeout makes it recheck alreadyRun
	 * even when no client connects.
	 */
	@Override
	public void run() {
		//单线程循环运行，接收连接
		SelectionKey acceptKey = null;
		// Registration needs the channel in non-blocking mode, which initializeOperations sets; a
		// blocking channel would make register throw IllegalBlockingModeException.
		try {
			//注意，register的第二个参数为SelectionKey.OP_ACCEPT
			acceptKey = socketListen.register(selector, SelectionKey.OP_ACCEPT);
		} catch (ClosedChannelException e1) {
			e1.printStackTrace();
		}
		
		//选中的key数量
		int selectedCount = 0;
		//循环等待客户端连接
		while (this.alreadyRun) {
			// A timeout or the wakeup from closeSocketSvr returns 0, which sends control back to
			// the alreadyRun test.
			try {
				//超时时间定义为2秒
				selectedCount = acceptKey.selector().select(2000);
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			if(selectedCount > 0){
				// The selector never clears its selected-key set, so each key is removed here; it
				// reappears only when it becomes ready again.
				Set readyKeys = acceptKey.selector().selectedKeys();
				Iterator i = readyKeys.iterator();
				while (i.hasNext()) {
					SelectionKey sk = (SelectionKey) i.next();
					i.remove();
					if (sk.isValid()) {
						this.logMessage(AsigConstant.LOG_DEBUG, "SocketSvr acceptKey:key.isValid()");
					}
					// The shown code registers only the listening channel with this selector, so a
					// readable key is just logged and the acceptable branch does the work.
					if (sk.isReadable()) {
						this.logMessage(AsigConstant.LOG_DEBUG, "SocketSvr acceptKey:key.isReadable()");
						
					}else if (sk.isAcceptable()) {
						//有连接请求
						this.logMessage(AsigConstant.LOG_DEBUG, "SocketSvr acceptKey:key.isAcceptable()");
						//回收连接
						reclaimConnections();
						//获得服务器通道
						ServerSocketChannel server =(ServerSocketChannel)sk.channel();
						//获得连接请求
						SocketChannel socketChannel = null;
						try {
							// A non-blocking accept returns null when the pending client has
							// already gone, and that key is then skipped.
							socketChannel = server.accept();
							if (socketChannel == null) {
								//客户端已经离开，没有连接可接收
								continue;
							}
							//注意，一定要改为非阻塞模式
							socketChannel.configureBlocking(false);
						} catch (IOException e) {
							//接收客户端连接时，抛出异常，不中断程序
							e.printStackTrace();
							this.logMessage(AsigConstant.LOG_DEBUG, "SocketSvr acceptKey:key.isAcceptable() Exception:" + e.toString());
							// Each failure skips only this client; the loop keeps serving other
							// keys and later connections.
							continue;
						}
						//建立通信对象，注意，如果建立失败，不需要关闭连接的
						//这里需要反射出对象
						SocketConnectionSession socketCon = null;
						//通信对象名称是Socket连接的客户端的IP地址和端口.
						String conName = "";
						try {
							//动态载入类
							socketCon = (SocketConnectionSession)Class.forName(connectClassName).newInstance();
							//获得通信对象名称
							conName = socketChannel.socket().getInetAddress().getHostAddress() + "[" + socketChannel.socket().getPort() + "]";
							//置名称
							socketCon.setName(conName);
						} catch (InstantiationException e) {
							e.printStackTrace();
							this.logMessage(AsigConstant.LOG_DEBUG, "SocketSvr acceptKey:key.isAcceptable() Exception:" + e.toString());
							continue;
						} catch (IllegalAccessException e) {
							e.printStackTrace();
							this.logMessage(AsigConstant.LOG_DEBUG, "SocketSvr acceptKey:key.isAcceptable() Exception:" + e.toString());
							continue;
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
							this.logMessage(AsigConstant.LOG_DEBUG, "SocketSvr acceptKey:key.isAcceptable() Exception:" + e.toString());
							continue;
						}
						if (socketCon == null) {
							this.logMessage(AsigConstant.LOG_CONNECT_ERR, "create session fail.class " + connectClassName + " no found." + 
									"access code = " + this.baseParam.getAccessCode() +
									",ip = " + this.svrIP + 
									",port = " + this.port);
							continue;
						}
						try {
							// init binds the session to the access code and channel first; the
							// setters that follow must run before start, which uses their values.
							socketCon.init(this.baseParam.getAccessCode(), socketChannel);
							//赋值注册字符串、注册成功返回字符串、注册失败返回字符串
							socketCon.setRegisterString(this.registerString);
							socketCon.setRegisterOkString(this.registerOkString);
							socketCon.setRegisterFailString(this.registerFailString);
							//赋值心跳包字符串、心跳包应答字符串、心跳发送时间间隔
							socketCon.setHeartBeatString(this.heartBeatString);
							socketCon.setHeartBeatOkString(this.heartBeatOkString);
							socketCon.setHeartBeatTime(this.heartBeatTime);
							//赋值连接无消息最大时长
							socketCon.setMaxTimeOfNoMsg(this.maxTimeOfNoMsg);
							//赋值接口代号
							if (!this.proxyInterfaceCode.equals("")) {
								((SocketConnectionProxy)socketCon).setProxyInterfaceCode(this.proxyInterfaceCode);
							}
							int tmpInt;
							// A negative start result means the session did not come up; stop
							// releases whatever init and start acquired, and the name never enters
							// the map.
							if ((tmpInt = socketCon.start()) < 0) {
								this.logMessage(AsigConstant.LOG_CONNECT_ERR, "create session fail.socketCon.start() return " + tmpInt + ".access code = " + this.baseParam.getAccessCode() +
										",ip = " + this.svrIP + 
										",port = " + this.port);
								socketCon.stop();
								continue;
							}
							//连接池把建立失败的连接不放入map中
							synchronized (this) {
								this.arrySocketCon.put(conName, socketCon);
							}
							this.logMessage(AsigConstant.LOG_DEBUG, "m_arrySocketCon.put(" + conName + ")");
						} catch (Exception e) {
							//启动时没有加入运行列表
							this.logException(AsigConstant.LOG_DEBUG, e, "Warn!create session fail.access code = " + this.baseParam.getAccessCode() +
									",ip = " + this.svrIP + 
									",port = " + this.port);
							socketCon.stop();
							continue;
						}
					}//if (sk.isAcceptable()) 
				}//while (i.hasNext()) 
			}//if(selectedCount > 0) 
		}//while (this.alreadyRun) 
		// Cleanup runs on this thread after the loop, so a caller joined in closeSocketSvr resumes
		// only after closeAll has finished.
		this.closeAll();
		this.logMessage(AsigConstant.LOG_MAIN, "SocketServer end.access code = " + baseParam.getAccessCode() +
				",ip = " + this.svrIP + 
				",port = " + this.port);
	}
	
	/**
	 * 停止SocketSvr
	 * @return 0:成功
	 */
	public int closeSocketSvr(){
	  	// Clears the flag and wakes the listener thread, then waits until its closeAll has closed
	  	// the listener and every connection, so that the port is free when this returns.
	  	Thread listenThread;
	  	synchronized (this) {
	  		alreadyRun = false;
	  		listenThread = this.thread;
	  		if (this.selector != null) {
	  			this.selector.wakeup();
	  		}
	  	}
	  	// A call from the listener thread itself skips the join, since a thread joining itself
	  	// would wait forever; a call before beginListen finds no thread and returns at once.
	  	if (listenThread != null && listenThread != Thread.currentThread()) {
	  		try {
	  			listenThread.join();
	  		} catch (InterruptedException e) {
	  			e.printStackTrace();
	  		}
	  	}
	  	return 0;
	}
	
	  /**
	   * 关闭所有连接，停止所有线程并清除所有资源
	   */
	  private synchronized void closeAll(){
	  	//关闭所有连接和资源
	  	try {
	  		// A null listener means initializeOperations never succeeded, so there is nothing to
	  		// close.
	  		synchronized (this.lock) {
		  		if(this.socketListen == null){
		  			return ;
		  		}
	  			//停止Socket监听服务
				this.socketListen.socket().close();
	  			//遍历所有连接并停掉所有连接
	  			for (Object obj : this.arrySocketCon.keySet()) {
	  				String tmpIPort = obj.toString();
	  				SocketConnection conn = (SocketConnection)this.arrySocketCon.get(tmpIPort);
	  				// Only sessions that still report a connection are stopped; dead ones are just
	  				// logged, and the map is cleared afterwards either way.
	  				if(conn.isConnected()){
	  					this.logMessage(AsigConstant.LOG_DEBUG, "SocketServer beign closeConnection(" + tmpIPort + ")");
	  					conn.stop();
	  					this.logMessage(AsigConstant.LOG_DEBUG, "SocketServer already closeConnection(" + tmpIPort + ")");
	  				}else {
	  					this.logMessage(AsigConstant.LOG_DEBUG, "SocketServer remove " + tmpIPort);
	  				}
				}
	  			//清除
	  			this.arrySocketCon.clear();
				this.socketListen.close();
				//关闭selector
				selector.close();
	  		}
			this.logMessage(AsigConstant.LOG_MAIN, "SocketServer onClose() return." +
					"access code = " + this.baseParam.getAccessCode() +
					",ip = " + this.svrIP + 
					",port = " + this.port +
					",connectClassName = " + this.connectClassName);
		} catch (IOException e) {
			e.printStackTrace();
		}catch (Exception e){
			//错误发生了
			e.printStackTrace();
		}
	  }
	
	/**
	 * 取线程状态接口
	 * @return true，线程正在执行；false，线程被停止并回收。
	 */
	public synchronized boolean isAlive(){
		// False before beginListen has created a thread and after the run method has returned.
		if(this.thread == null)
			return false;
		else
			return this.thread.isAlive();
	}
	
	/**
	 * 初始化操作
	 * @return 负数:失败;0:成功
	 */
	private synchronized int initializeOperations() {
		// A null address makes InetSocketAddress use the wildcard address, so the listener binds
		// to every local interface.
		InetAddress inAddress = null;
		try{
			//判断ip是否为空，如果为空，程序默认监听在所有ip
			if(this.svrIP.trim().compareTo("") != 0 ){
				//建立InetAddress
				inAddress = InetAddress.getByName(this.svrIP);
			}
			synchronized (this.lock) {
				// The selector and listener are created fresh on every call, overwriting any
				// earlier references held in these fields.
				this.selector = Selector.open();
				//建立ServerSocketChannel
				this.socketListen = ServerSocketChannel.open();
				//注意，非阻塞模式
				this.socketListen.configureBlocking(false);
				//建立绑定地址
				InetSocketAddress local=  new InetSocketAddress(inAddress, port);
				//绑定指定的IP地址
				this.socketListen.socket().bind(local);
			}
		}catch(IOException ioe){
			this.logMessage(AsigConstant.LOG_MAIN, "SocketServer initializeOperations fail! access code = " + baseParam.getAccessCode() + 
					",ip = " + this.svrIP + ",port = " + this.port + "," + "IOException[" + ioe.toString() + "]");
			ioe.printStackTrace();
			// Closes whatever was opened so the port is not left held; errors raised while closing
			// are ignored.
			try { if (this.socketListen != null) this.socketListen.close(); if (this.selector != null) this.selector.close(); } catch (IOException e) {}
			return -1;
		}
	  	return 0;
	}
	
	/**
	 * 回收已断开的connection
	 * @return 0
	 */
	private synchronized int reclaimConnections( ){
		// Removes one dead entry per pass and restarts iteration, ending after a pass that removes
		// nothing or once as many entries have gone as were present at the start. Example: three
		// entries, two dead: pass one takes size 3 to 2, pass two 2 to 1, pass three removes
		// nothing and the size check ends the loop.
		this.logMessage(AsigConstant.LOG_DEBUG, "SocketServer(" + this.port + ")(" + this.connectClassName + ") reclaimSocketCon begin......");
		try{
			int nCount = this.arrySocketCon.size();
			while(nCount > 0){
				int tmpCount = this.arrySocketCon.size();
				Iterator iterator = this.arrySocketCon.keySet().iterator();
				while (iterator.hasNext()) {
					String tmpIPort = iterator.next().toString();
					SocketConnection tmpCon = (SocketConnection)this.arrySocketCon.get(tmpIPort);
					this.logMessage(AsigConstant.LOG_DEBUG,"SocketServer(" + this.port + ")(" + this.connectClassName + ") reclaimSocketCon check (" + tmpIPort + ").");
					if(!tmpCon.isConnected()){
						//连接不在连接状态
						this.logMessage(AsigConstant.LOG_DEBUG,"SocketServer(" + this.port + ")(" + this.connectClassName + ") reclaimSocketCon(" + tmpIPort + ") remove.");
						// The iterator's own remove keeps the iteration valid; the break then ends
						// this pass after a single removal.
						iterator.remove();
						nCount--;
						this.arrySocketCon.remove(tmpIPort);
						//删一次就退出，再循环
						break;
					}
				}//while (iterator.hasNext()) 
				// An unchanged size means the pass found no disconnected entry, so every remaining
				// connection is live.
				if(tmpCount == this.arrySocketCon.size()){
					break;
				}
			}//while(nCount > 0)
		}catch(Exception e){
			this.logMessage(AsigConstant.LOG_MAIN,"SocketServer(" + this.port + ")(" + this.connectClassName + ") reclaimSocketCon Exception:" + e.toString());
			e.printStackTrace();
		}
		this.logMessage(AsigConstant.LOG_DEBUG,"SocketServer(" + this.port + ")(" + this.connectClassName + ") reclaimSocketCon return.");
	  	return 0;
	}
	
////////////////////////////////给所有连接发送信息/////////////////////////////
	/**
	 * 给所有连接发送相同信息
	 * @param sendMsg 待发送信息
	 * @return 0
	 */
	public int sendToAllConn(byte[] sendMsg){ 
		// The map is copied under the monitor and the messages are sent outside it, so slow sends
		// do not hold up the accept thread's map updates.
		HashMap mapAllConn = new HashMap();
		synchronized (this) {
			Iterator iterator = this.arrySocketCon.keySet().iterator();
			while (iterator.hasNext()) {
				String name = iterator.next().toString();
				SocketConnection conn = (SocketConnection)this.arrySocketCon.get(name);
				mapAllConn.put(name, conn);
			}
		}
		try{
		    SocketConnection tmpCon = null;
		    Iterator iterator = mapAllConn.keySet().iterator();
			while (iterator.hasNext()) {
				String tmpIPort = iterator.next().toString();
				tmpCon = (SocketConnection)mapAllConn.get(tmpIPort);
				// Disconnected sessions are skipped; an exception from one session stops delivery
				// to the rest, and the method still returns 0.
				if(!tmpCon.isConnected()){
					continue;
				}
				tmpCon.putSendMsg(sendMsg);
			}
		}catch(Exception e){
			this.logMessage(AsigConstant.LOG_MAIN,"SocketServer(" + this.port + ")(" + this.connectClassName + ") SendToAllConn Exception:" + e.toString());
			e.printStackTrace();
		}
	  	return 0;
	}
	
	/**
	 * 给指定组别的所有连接发送相同信息
	 * @param sendMsg 待发送信息
	 * @param group 组别名称
	 * @return 0
	 */
	public int sendToConnGroup(byte[] sendMsg, String group){ 
		HashMap mapAllConn = new HashMap();
		synchronized (this) {
			Iterator iterator = this.arrySocketCon.keySet().iterator();
			while (iterator.hasNext()) {
				String name = iterator.next().toString();
				SocketConnection conn = (SocketConnection)this.arrySocketCon.get(name);
				mapAllConn.put(name, conn);
			}
		}
		try{
		    SocketConnection tmpCon = null;
		    Iterator iterator = mapAllConn.keySet().iterator();
			while (iterator.hasNext()) {
				String tmpIPort = iterator.next().toString();
				tmpCon = (SocketConnection)mapAllConn.get(tmpIPort);
				if(!tmpCon.isConnected()){
					continue;
				}
				// The group must equal the given name exactly (case-sensitive) for the session to
				// receive the message.
				if(!tmpCon.getGroup().equals(group)){
					continue;
				}
				tmpCon.putSendMsg(sendMsg);
			}
		}catch(Exception e){
			this.logMessage(AsigConstant.LOG_MAIN,"SocketServer(" + this.port + ")(" + this.connectClassName + ") SendToAllConn Exception:" + e.toString());
			e.printStackTrace();
		}
	  	return 0;
	}
	
	/**
	 * 设置连接组别
	 * @param connName 连接名称
	 * @param groupName 组别名称
	 * @return 0
	 */
	protected int setGroupForConn(String connName, String groupName){ 
		// Works on a copy of the map like the send methods; every connected entry whose session
		// name equals connName gets the group, and a missing name changes nothing and still
		// returns 0.
		HashMap mapAllConn = new HashMap();
		synchronized (this) {
			Iterator iterator = this.arrySocketCon.keySet().iterator();
			while (iterator.hasNext()) {
				String name = iterator.next().toString();
				SocketConnection conn = (SocketConnection)this.arrySocketCon.get(name);
				mapAllConn.put(name, conn);
			}
		}
		try{
		    SocketConnection tmpCon = null;
		    Iterator iterator = mapAllConn.keySet().iterator();
			while (iterator.hasNext()) {
				String tmpIPort = iterator.next().toString();
				tmpCon = (SocketConnection)mapAllConn.get(tmpIPort);
				if(!tmpCon.isConnected()){
					continue;
				}
				if(!tmpCon.getName().equals(connName)){
					continue;
				}
				tmpCon.setGroup(groupName);
			}
		}catch(Exception e){
			this.logMessage(AsigConstant.LOG_MAIN,"SocketServer(" + this.port + ")(" + this.connectClassName + ") SendToAllConn Exception:" + e.toString());
			e.printStackTrace();
		}
	  	return 0;
	}
	
////////////////////////////给指定连接发送信息////////////////////////////////////
	  
	/**
	 * 按名称取处于连接状态的连接对象
	 * @param iPort 连接名称
	 * @return 连接对象，未找到时返回null
	 */
	private synchronized SocketConnection getConnectionByName(String iPort){
		// Compares each session's getName, not the map key, and skips disconnected sessions, so a
		// known but dead name yields null exactly like an unknown one.
		SocketConnection retConn = null;
		this.logMessage(AsigConstant.LOG_DEBUG,"SocketServer(" + this.port + ") getSpecConn(" + iPort + ") begin...");
		try{
			Iterator iterator = this.arrySocketCon.keySet().iterator();
	        while (iterator.hasNext()) {
	            String name = iterator.next().toString();
	            SocketConnection tmpCon = (SocketConnection)this.arrySocketCon.get(name);
	            if(!tmpCon.isConnected()){
	            	continue;
	            }
	            if(tmpCon.getName().equals(iPort)){
	              retConn = tmpCon;
	              break;
	            }
	        }
	    }catch(Exception e){
			this.logMessage(AsigConstant.LOG_MAIN,"SocketServer(" + this.port + ")(" + this.connectClassName + ") getSpecConn Exception:" + e.toString());
			e.printStackTrace();
		}
		return retConn;
	}
	  
	/**
	 * 放入待发送消息
	 * @param sendMsg 待发送消息
	 * @param iPort 连接名称
	 * @return 负数:失败 0:成功
	 */
	public int putSendMsg(byte[] sendMsg, String iPort){
	    // -1 covers both an unknown name and a disconnected session.
	    SocketConnection tmpCon = this.getConnectionByName(iPort);
	    if(tmpCon != null){
	    	tmpCon.putSendMsg(sendMsg);
	    	return 0;
	    }else{
	    	return -1;
	    }
	}

	/**
	 * 发送接口
	 * @param sendMsg 待发送消息数组
	 * @param iPort 连接名称
	 * @return 负数 失败，否则为连接的发送结果。
	 */
	public int sendToConn(byte[] sendMsg, String iPort){
	    SocketConnection tmpCon = this.getConnectionByName(iPort);
	    if(tmpCon != null){
		    // The session's return value is passed through unchanged, so the caller sees the
		    // session's own codes.
		    return tmpCon.sendMsg(sendMsg);
	    }else{
	    	return -1;
	    }
	}
	  
	/**
	 * 接收接口
	 * @param recMsg 返回消息
	 * @param isBin 是否为二进制
	 * @param sendMsg 待发送消息
	 * @param sendTimeOut 发送超时
	 * @param recTimeOut 接收超时
	 * @param iPort 连接名称
	 * @return 负数:失败，否则为连接的接收结果
	 */
	public int receiveDataFromConn(StringBuffer recMsg, String isBin, String sendMsg, 
									int sendTimeOut, int recTimeOut, String iPort){
		this.logMessage(AsigConstant.LOG_DEBUG,"receive(" + isBin + "," + sendMsg + "," + sendTimeOut + "," 
				+ recTimeOut + ",[" + iPort + "])");
	    SocketConnection tmpCon = this.getConnectionByName(iPort);
	    if(tmpCon != null){
		    // recMsg is passed to the session, which fills it; the return value is the session's
		    // own result.
		    return tmpCon.receive(recMsg, isBin, sendMsg, sendTimeOut, recTimeOut);  
	    }else{
	    	return -1;
	    }
	}
	  
	/**
	 * 指令执行接口
	 * @param sendMsg 待发送信息
	 * @param conName 连接名称
	 * @param optType 指令代号
	 * @return 返回信息
	 */
	protected Map executeOpt(byte[] sendMsg, String conName, int optType){
		// Properties is used as the Map for both failure cases, each carrying returnCode "-1" and
		// an error text; only runtime exceptions from the session are turned into such a result.
		Properties retInfo = new Properties();		
		SocketConnection conn = null;
		conn = this.getConnectionByName(conName);
		if (conn != null) {
			try {
				return conn.executeOpt(sendMsg, optType);
			} catch (RuntimeException e) {
				e.printStackTrace();
				retInfo.setProperty("returnCode", "-1");
				retInfo.setProperty("error", "操作异常中断");
				this.logMessage(AsigConstant.LOG_CONNECT_ERR, "操作异常中断于连接" + conName);
				return retInfo;
			}
		}else{
			retInfo.setProperty("returnCode", "-1");
			retInfo.setProperty("error", "连接不存在");
			this.logMessage(AsigConstant.LOG_CONNECT_ERR, "连接" + conName + "不存在于(" + this.arrySocketCon.toString() + ")");
			return retInfo;
		}
	}
	
	/**
	 * 根据连接名称关闭连接
	 * @param connName 连接名称
	 * @return 0 成功 负数 失败
	 */
	protected synchronized int closeConn(String connName){
		// Repeats stop until the name no longer resolves to a connected session, so 0 means the
		// lookup now returns null; the entry itself stays in the map until reclaimConnections or
		// closeAll removes it. A non-zero stop result ends the loop with -2.
		SocketConnection conn = null;
		conn = this.getConnectionByName(connName);
		if (conn == null) {
			return -1;
		}
		while(conn != null){
			//关闭连接信息
			if(conn.stop() != 0){
				return -2;
			}
			conn = this.getConnectionByName(connName);
		}
		return 0;
	}
	
	//get & set函数
	public synchronized ProtocolParam getBaseParam() {
		return baseParam;
	}
	public synchronized void setBaseParam(ProtocolParam baseParam) {
		this.baseParam = baseParam;
	}
	public synchronized String getConnectClassName() {
		return connectClassName;
	}
	public synchronized int getPort() {
		return port;
	}
	public synchronized ServerSocketChannel getSocketListen() {
		return socketListen;
	}
	public synchronized String getSvrIP() {
		return svrIP;
	}
	public synchronized void setConnectClassName(String connectClassName) {
		this.connectClassName = connectClassName;
	}
	public synchronized void setPort(int port) {
		this.port = port;
	}
	public synchronized void setSocketListen(ServerSocketChannel socketListen) {
		this.socketListen = socketListen;
	}
	public synchronized void setSvrIP(String svrIP) {
		this.svrIP = svrIP;
	}
	public synchronized boolean isAlreadyRun() {
		return alreadyRun;
	}
	/**
	 * Setting false ends the accept loop within one two-second select slice, but unlike
	 * closeSocketSvr it neither wakes the selector nor waits for cleanup.
	 */
	public synchronized void setAlreadyRun(boolean alreadyRun) {
		this.alreadyRun = alreadyRun;
	}
	
	
	/**
	 * Nothing is logged while baseParam is null. Otherwise the configured level acts as a bit
	 * mask: a message passes only if all its bits are set, e.g. configured level 3 lets level 2
	 * through and drops level 4, while level 0 always passes.
	 */
	private synchronized void logMessage(int logLevel,String sMsg){
		if(this.baseParam == null)
			return;
		if((this.baseParam.getLogLevel() & logLevel) != logLevel && logLevel != 0){
			return;
		}
		MyLog.getInstance().log(0,logLevel, this.baseParam.getAccessCode(), sMsg);
	}
	private synchronized void logException(int logLevel,Throwable e,String sMsg){
		// The exception text is appended after a CRLF, and the message always goes out at debug
		// level.
		this.logMessage(AsigConstant.LOG_DEBUG,sMsg + "\r\n(异常:" + e.toString() + ")");
	}
	public synchronized String getHeartBeatOkString() {
		return heartBeatOkString;
	}
	public synchronized void setHeartBeatOkString(String heartBeatOkString) {
		this.heartBeatOkString = heartBeatOkString;
	}
	public synchronized String getHeartBeatString() {
		return heartBeatString;
	}
	public synchronized void setHeartBeatString(String heartBeatString) {
		this.heartBeatString = heartBeatString;
	}
	public synchronized int getHeartBeatTime() {
		return heartBeatTime;
	}
	public synchronized void setHeartBeatTime(int heartBeatTime) {
		this.heartBeatTime = heartBeatTime;
	}
	public synchronized String getRegisterFailString() {
		return registerFailString;
	}
	public synchronized void setRegisterFailString(String registerFailString) {
		this.registerFailString = registerFailString;
	}
	public synchronized String getRegisterOkString() {
		return registerOkString;
	}
	public synchronized void setRegisterOkString(String registerOkString) {
		this.registerOkString = registerOkString;
	}
	public synchronized String getRegisterString() {
		return registerString;
	}
	public synchronized void setRegisterString(String registerString) {
		this.registerString = registerString;
	}
	public synchronized int getMaxTimeOfNoMsg() {
		return maxTimeOfNoMsg;
	}
	public synchronized void setMaxTimeOfNoMsg(int maxTimeOfNoMsg) {
		this.maxTimeOfNoMsg = maxTimeOfNoMsg;
	}
	/**
	 * set方法，自用(设置接口代号)
	 * @param intfCode 接口代号
	 */
	protected synchronized void setProxyInterfaceCode(String intfCode){
		this.proxyInterfaceCode = intfCode;
	}
	/**
	 * @return 存储所有连接的arrySocketCon
	 */
	protected synchronized HashMap getArrySocketCon(){
		// Returns the live map, not a copy, so code iterating it should hold this object's monitor
		// as the methods here do.
		return this.arrySocketCon;
	}
	/**
	 * 取指定连接的状态
	 * @param iPort 连接名称，为空时取所有连接
	 * @return 连接状态信息
	 * name                    通信对象名称
	 * localIp                 本地地址
	 * localPort               本地端口
	 * keepTime                会话已用时间
	 * lengthOfBuffer          缓冲区长度
	 * remoteIp                远程地址
	 * remotePort              远程端口
	 * startTime               连接建立时间,形式如:yyyy-MM-dd HH:mm:ss.SSS
	 * endTime                 停止时间，如果没有停止，不包含此项
	 * state                   通信状态
	 */
	public HashMap getSocketSvrConnectionState(String iPort){
	    // A null or empty iPort selects every connection, any other value only the matching name.
	    // Names come from a copy of the map, but each session is fetched again from the live map,
	    // so one removed in between is reported with an empty string value.
	    SocketConnectionSession conTmp = null;
		MyLog.getInstance().log(AsigConstant.LOG_DEBUG,"SocketSvr getSocketSvrConnectionState() begin...");
		HashMap mapAllConn = new HashMap();
		synchronized (this) {
			Iterator iterator = this.arrySocketCon.keySet().iterator();
			while (iterator.hasNext()) {
				String name = iterator.next().toString();
				SocketConnection conn = (SocketConnection)this.arrySocketCon.get(name);
				mapAllConn.put(name, conn);
			}
		}
		HashMap retMap = new HashMap();
		//获得所有连接的信息状态
		Iterator iterator = mapAllConn.keySet().iterator();
		while(iterator.hasNext()){
			String iPortTmp = iterator.next().toString();
			if(iPort != null && !iPort.equals("") && !iPort.equals(iPortTmp)){
				continue;
			}
		    conTmp = (SocketConnectionSession)this.getArrySocketCon().get(iPortTmp);
			if(conTmp == null){
				retMap.put(iPortTmp,"");
				continue;
			}
			HashMap conStateMap = new HashMap();
			MyLog.getInstance().log(AsigConstant.LOG_DEBUG,"SocketSvr getSocketSvrConnectionState(),get SocketConnectionSession(" + iPortTmp + ") begin...");
			//初始化所有值
			conStateMap.put("name",conTmp.getName());
			conStateMap.put("localIp", conTmp.getLocalIp());
			conStateMap.put("localPort", "" + conTmp.getLocalPort());
			conStateMap.put("remoteIp",conTmp.getRemoteIp());
			conStateMap.put("remotePort", "" + conTmp.getRemotePort());
			conStateMap.put("keepTime", "" + conTmp.getKeepTime());
			conStateMap.put("lengthOfBuffer", "" + conTmp.getLengthOfBuffer());
			// Times are formatted as local date-times to milliseconds; endTime is added only when
			// it is positive, i.e. after the session has stopped.
			conStateMap.put("startTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(conTmp.getStartTime())));
			if(conTmp.getEndTime() > 0){
				conStateMap.put("endTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(conTmp.getEndTime())));
			}
			conStateMap.put("state", "" + conTmp.getState());
			MyLog.getInstance().log(AsigConstant.LOG_DEBUG,"SocketSvr getSocketSvrConnectionState(),get SocketConnectionSession(" + iPortTmp + ") return...");
			retMap.put(iPortTmp,conStateMap);
		}
		MyLog.getInstance().log(AsigConstant.LOG_DEBUG,"SocketSvr getSocketSvrConnectionState() return.");
		return retMap;
	}
}
