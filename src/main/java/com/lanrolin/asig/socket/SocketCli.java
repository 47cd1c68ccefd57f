package com.lanrolin.asig.socket;

import com.lanrolin.asig.common.AsigConstant;
import com.lanrolin.asig.common.MyLog;
import com.lanrolin.asig.main.ProtocolParam;
import com.lanrolin.asig.timer.TimerParam;
import com.lanrolin.asig.timer.TimerSvrManager;

import java.util.Map;
import java.util.Properties;

public class SocketCli {
	// 访问代码相关字段
	protected ProtocolParam baseParam;
	private int port = 0; // 服务器侦听端口
	private String svrIP = ""; // 服务器IP地址

	// 连接相关字段
	private SocketConnectionSession socketCon = null; // 服务器连接session
	private String connectClassName = ""; // 服务器连接类ID

	private boolean autoConnection = false; // 是否自动连接
	private String registerString = null;
	private String registerOkString = null;
	private String registerFailString = null;
	private String heartBeatString = null;
	private String heartBeatOkString = null;
	private int heartBeatTime = 0;
	private int maxTimeOfNoMsg = 0;

	private TimerParam timerParam = new TimerParam(); // 定时器参数
	private int reConnectTime = 5000;

	/**
	 * 功能：连接服务器 输入：无 输出：无 返回：>=0 成功 <0 失败 其它说明：
	 */
	public synchronized int connect() {
		if (socketCon == null) {
			try {
				socketCon = (SocketConnectionSession) Class.forName(
						connectClassName).newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
				return -1;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				return -2;
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				return -3;
			}
		}
		socketCon.init(baseParam.getAccessCode(), null);
		socketCon.setRemoteIp(svrIP); // 设置服务器ip
		socketCon.setRemotePort(port); // 设置服务器端侦听端口
		socketCon.setRegisterString(registerString);
		socketCon.setRegisterOkString(registerOkString);
		socketCon.setRegisterFailString(registerFailString);
		socketCon.setHeartBeatString(heartBeatString);
		socketCon.setHeartBeatOkString(heartBeatOkString);
		socketCon.setHeartBeatTime(heartBeatTime);
		socketCon.setMaxTimeOfNoMsg(maxTimeOfNoMsg);
		int ret = socketCon.connection(); // 进行连接
		if (isAutoConnection()) { // 如果自动连接
			timerParam.setDesc("tcpCliAutoReConnection"); // 定时器描述
			timerParam
					.setOnTimerJavaBean("com.lanrolin.asig.socket.ReTcpCliConnection"); // 定时器触发类ID

			timerParam.setTime(reConnectTime);
			timerParam.setInTimerParam(baseParam.getAccessCode()); // 存访问代码
			TimerSvrManager timerSvr = TimerSvrManager.getInstance();
			String strTmpId = timerSvr.setTimer(timerParam);
			log(AsigConstant.LOG_DEBUG, "setTimer return " + strTmpId
					+ ".ret = " + ret);
			timerParam.setId(strTmpId);
		}

		return ret;
	}

	/**
	 * 功能：断开连接 输入：无 输出：无 返回：>=0 成功 <0 失败 其它说明：
	 */
	public synchronized int disConnect() {
		if (socketCon == null) {
			return -1;
		}
		int ret = socketCon.stop();
		if (isAutoConnection()) {
			TimerSvrManager timerSvr = TimerSvrManager.getInstance();
			timerSvr.killTimer(timerParam.getId());
		}
		return ret;
	}

	/**
	 * 功能：重新连接服务器 输入：无 输出：无 返回：>=0 成功 <0 失败 其它说明：
	 */
	public synchronized int reConnect() {
		if (socketCon == null) {
			return -1;
		}
		int ret = 0;
		ret = socketCon.stop();
		if (ret < 0) {
			return ret;
		}
		ret = socketCon.connection(); // 重新连接
		return ret;
	}

	/**
	 * 功能：重新连接服务器 输入：无 输出：无 返回：>=0 成功 <0 失败 其它说明：
	 */
	public synchronized int autoReConnection() {
		if (socketCon == null) {
			return -1;
		}
		int iState = socketCon.getState();
		if (iState != 0) {
			return 0; // 如果不是停止态就不启动
		}
		int ret = reConnect();
		return ret;
	}

	/**
	 * 功能：通过连接执行操作 输入：sendData 要发送的数据; optType 操作类型 返回：连接返回的结果
	 */
	protected Map executeOpt(byte[] sendData, int optType) {
		Properties outParam = new Properties();
		if (socketCon == null) {
			outParam.setProperty("returnCode", "-1");
			outParam.setProperty("error", "连接不存在");
			return outParam;
		}
		return socketCon.executeOpt(sendData, optType);
	}

	/**
	 * 功能：向连接发送数据 输入：sendData 要发送的数据 返回：连接不存在时返回-1
	 */
	public synchronized int sendToConn(byte[] sendData) {
		if (socketCon == null) {
			return -1;
		}
		return socketCon.sendMsg(sendData);
	}

	/**
	 * 功能： 入参：sbBuffer 从连接收到的字串; receiveTag 从连接收到的接收标识,长度不能小于5; charEncoding
	 * strBuff的编码; preTimeOut 前置超时时间,-100秒 为表示阻塞到有数据来到;afterTimeOut
	 * 在preTimeOut入数据来到后,多少秒没数据则退出函数,-100秒 为表示阻塞到有超时; 出参：无 返回：
	 * >0:接收到的数据大小;=0 没收到数据;<0 发生异常
	 */
	public synchronized int receive(StringBuffer sbBuffer, String receiveTag,
			String charEncoding, int preTimeOut, int afterTimeOut) {
		int ret = 0;
		log(AsigConstant.LOG_DEBUG, "receive(" + receiveTag + ","
				+ charEncoding + "," + preTimeOut + "," + afterTimeOut + ")");
		if (socketCon == null) {
			return -1;
		}
		ret = socketCon.receive(sbBuffer, receiveTag, charEncoding,
				preTimeOut, afterTimeOut);
		return ret;
	}

	/**
	 * 功能：记录日志 入参： logLevel 日志级别; msg 日志内容; 出参：无 返回：无
	 */
	protected synchronized void log(int level, String msg) {
		if (baseParam == null) {
			return;
		}
		if ((baseParam.getLogLevel() & level) != level && level != 0) {
			return;
		}

		MyLog.getInstance().log(0, level, baseParam.getAccessCode(), msg);
	}

	/**
	 * 功能：记录异常 入参： logLevel 日志级别; t 异常; msg 日志内容; 出参：无 返回：无
	 */
	protected synchronized void log(int level, Throwable t, String msg) {
		String s = msg + "\r\n(异常:" + t.toString() + ")";
		log(level, s);
	}

	/**
	 * @return Returns the connectClassName.
	 */
	protected synchronized String getConnectClassName() {
		return connectClassName;
	}

	/**
	 * @return Returns the port.
	 */
	protected synchronized int getPort() {
		return port;
	}

	/**
	 * @return Returns the socketCon.
	 */
	protected synchronized SocketConnectionSession getSocketCon() {
		return socketCon;
	}

	/**
	 * @return Returns the svrIP.
	 */
	protected synchronized String getSvrIP() {
		return svrIP;
	}

	/**
	 * @param connectClassName
	 *            The connectClassName to set.
	 */
	protected synchronized void setConnectClassName(String connectClassName) {
		this.connectClassName = connectClassName;
	}

	/**
	 * @param port
	 *            The port to set.
	 */
	protected synchronized void setPort(int port) {
		this.port = port;
	}

	/**
	 * @param socketCon
	 *            The socketCon to set.
	 */
	protected synchronized void setSocketCon(SocketConnectionSession socketCon) {
		this.socketCon = socketCon;
	}

	/**
	 * @param svrIP
	 *            The svrIP to set.
	 */
	protected synchronized void setSvrIP(String svrIP) {
		this.svrIP = svrIP;
	}

	/**
	 * @return Returns the baseParam.
	 */
	protected synchronized ProtocolParam getBaseParam() {
		return baseParam;
	}

	/**
	 * @param baseParam
	 *            The baseParam to set.
	 */
	protected synchronized void setBaseParam(ProtocolParam baseParam) {
		this.baseParam = baseParam;
	}

	/**
	 * @return Returns the autoConnection.
	 */
	protected synchronized boolean isAutoConnection() {
		return autoConnection;
	}

	/**
	 * @param autoConnection
	 *            The autoConnection to set.
	 */
	protected synchronized void setAutoConnection(boolean autoConnection) {
		this.autoConnection = autoConnection;
	}

	/**
	 * @param heartBeatOkString
	 *            The heartBeatOkString to set.
	 */
	protected synchronized void setHeartBeatOkString(String heartBeatOkString) {
		this.heartBeatOkString = heartBeatOkString;
	}

	/**
	 * @param heartBeatString
	 *            The heartBeatString to set.
	 */
	protected synchronized void setHeartBeatString(String heartBeatString) {
		this.heartBeatString = heartBeatString;
	}

	/**
	 * @param heartBeatTime
	 *            The heartBeatTime to set.
	 */
	protected synchronized void setHeartBeatTime(int heartBeatTime) {
		this.heartBeatTime = heartBeatTime;
	}

	/**
	 * @param maxTimeOfNoMsg
	 *            The maxTimeOfNoMsg to set.
	 */
	protected synchronized void setMaxTimeOfNoMsg(int maxTimeOfNoMsg) {
		this.maxTimeOfNoMsg = maxTimeOfNoMsg;
	}

	/**
	 * @param registerFailString
	 *            The registerFailString to set.
	 */
	protected synchronized void setRegisterFailString(String registerFailString) {
		this.registerFailString = registerFailString;
	}

	/**
	 * @param registerOkString
	 *            The registerOkString to set.
	 */
	protected synchronized void setRegisterOkString(String registerOkString) {
		this.registerOkString = registerOkString;
	}

	/**
	 * @param registerString
	 *            The registerString to set.
	 */
	protected synchronized void setRegisterString(String registerString) {
		this.registerString = registerString;
	}

	/**
	 * @return Returns the heartBeatOkString.
	 */
	protected synchronized String getHeartBeatOkString() {
		return heartBeatOkString;
	}

	/**
	 * @return Returns the heartBeatString.
	 */
	protected synchronized String getHeartBeatString() {
		return heartBeatString;
	}

	/**
	 * @return Returns the heartBeatTime.
	 */
	protected synchronized int getHeartBeatTime() {
		return heartBeatTime;
	}

	/**
	 * @return Returns the maxTimeOfNoMsg.
	 */
	protected synchronized int getMaxTimeOfNoMsg() {
		return maxTimeOfNoMsg;
	}

	/**
	 * @return Returns the registerFailString.
	 */
	protected synchronized String getRegisterFailString() {
		return registerFailString;
	}

	/**
	 * @return Returns the registerOkString.
	 */
	protected synchronized String getRegisterOkString() {
		return registerOkString;
	}

	/**
	 * @return Returns the registerString.
	 */
	protected synchronized String getRegisterString() {
		return registerString;
	}

	/**
	 * @return Returns the reConnectTime.
	 */
	public synchronized int getReConnectTime() {
		return reConnectTime;
	}

	/**
	 * @param reConnectTime
	 *            The reConnectTime to set.
	 */
	public synchronized void setReConnectTime(int reConnectTime) {
		this.reConnectTime = reConnectTime;
	}
}
