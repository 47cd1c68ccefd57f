/*
 * Wraps one short-lived TCP exchange. The constructor connects to the given host and port.
 * executeOpt writes one GBK-encoded message, reads whatever reply has arrived, and then
 * disconnects. connectState is 1 after connecting, 3 while closing and 0 otherwise, and
 * disConnectToSvr returns early at 0 or 3, so repeated disconnects do nothing. After executeOpt
 * the output stream is null; a later sndMessage fails its first write and reconnects before
 * writing again.
 */
package com.lanrolin.asig.socket;

import com.lanrolin.ccatsida.common.exception.ApplicationException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class ShortSocket {
	// 这些成员变量与socket相关
	private Socket socket = null;
	private PrintStream output = null;
	private BufferedReader reader = null;
	/**
	 * Holds 0 (not connected), 1 (connected) or 3 (closing); disConnectToSvr decides whether to
	 * close anything from this value.
	 */
	private int connectState = 0;
	private String host = "localhost";
	private int port = 8000;

	/**
	 * 功能：类构造方法 输入：remoteHost 远程地址; remotePort 远程地址端口; 输出：无 返回：无
	 */
	public ShortSocket(String remoteHost, int remotePort){
		host = remoteHost;
		port = remotePort;

		// Connection failure is caught, so construction does not throw; the object is then left
		// with state 0 and null streams, and the first sndMessage tries to connect again.
		try {
			connectToSvr();
		} catch (ApplicationException e) {
			return;
		}
	}

	/**
	 * 功能：连接到服务器 输入：无 输出：无 失败时抛出ApplicationException
	 */
	private void connectToSvr() throws ApplicationException {
		// 第一步得到socket
		try {
			// A failure to create the socket resets state to 0 and is rethrown as
			// ApplicationException naming host and port.
			socket = new Socket(host, port);
			connectState = 1;
		} catch (UnknownHostException eUH) {
			eUH.printStackTrace();
			connectState = 0;
			String errorMsg = "ConnectToSvr(" + host + "," + port + ") fail:"
					+ eUH.toString();
			throw new ApplicationException(errorMsg);
		} catch (IOException eIO) {
			eIO.printStackTrace();
			connectState = 0;
			String errorMsg = "ConnectToSvr(" + host + "," + port + ") fail:"
					+ eIO.toString();
			throw new ApplicationException(errorMsg);
		} catch (Exception e) {
			e.printStackTrace();
			connectState = 0;
			String errorMsg = "ConnectToSvr(" + host + "," + port + ") fail:"
					+ e.toString();
			throw new ApplicationException(errorMsg);
		}

		if (null == socket) {
			connectState = 0;
			String errorMsg = "ConnectToSvr(" + host + "," + port
					+ ") fail,because new Socket() fail.";
			throw new ApplicationException(errorMsg);
		}

		// 第二步得到和服务器通讯的对象
		try {
			output = new PrintStream(socket.getOutputStream());
		} catch (IOException e) {
			e.printStackTrace();
			// From here on, failures call disConnectToSvr so the socket already opened is closed
			// before throwing.
			disConnectToSvr();
			String errorMsg = "ConnectToSvr(" + host + "," + port + ") fail:"
					+ e.toString();
			throw new ApplicationException(errorMsg);
		} catch (Exception e) {
			e.printStackTrace();
			disConnectToSvr();
			String errorMsg = "ConnectToSvr(" + host + "," + port + ") fail:"
					+ e.toString();
			throw new ApplicationException(errorMsg);
		}

		// 第三步得到和服务器通讯的对象
		try {
			// Replies are decoded as GBK, the same encoding sndMessage uses for sending.
			reader = new BufferedReader(new InputStreamReader(socket
					.getInputStream(), "GBK"));
		} catch (IOException eIO) {
			eIO.printStackTrace();
			disConnectToSvr();
			String errorMsg = "ConnectToSvr(" + host + "," + port + ") fail:"
					+ eIO.toString();
			throw new ApplicationException(errorMsg);
		} catch (Exception e) {
			e.printStackTrace();
			disConnectToSvr();
			String errorMsg = "ConnectToSvr(" + host + "," + port + ") fail:"
					+ e.toString();
			throw new ApplicationException(errorMsg);
		}

		if (null == reader) {
			disConnectToSvr();
			String errorMsg = "ConnectToSvr(" + host + "," + port
					+ ") fail,because new BufferedReader() fail.";
			throw new ApplicationException(errorMsg);
		}

		// 第四步设置超时时间
		try {
			// Reads block at most 6000 ms; a timeout raises an exception that executeOpt turns
			// into ApplicationException after disconnecting.
			socket.setSoTimeout(6000); // 设置超时
		} catch (SocketException eSo) {
			eSo.printStackTrace();
			disConnectToSvr();
			String errorMsg = "ConnectToSvr(" + host + "," + port
					+ ") fail,because new BufferedReader() fail.";
			throw new ApplicationException(errorMsg);
		} catch (Exception e) {
			e.printStackTrace();
			disConnectToSvr();
			String errorMsg = "ConnectToSvr(" + host + "," + port
					+ ") fail,because new BufferedReader() fail.";
			throw new ApplicationException(errorMsg);
		}
	}

	/**
	 * 功能：执行该socket操作;发送一个并得到一个返回的消息 输入：sMsgData 要发的数据; 返回：返回的数据
	 */
	public synchronized String executeOpt(String sMsgData)
			throws ApplicationException {
		sndMessage(sMsgData); // 提交要发送到服务器的串
		String ret = "";

		try {
			char rBuf[] = new char[1024]; // 接收缓冲区
			// The first read returns up to 1024 chars of whatever has arrived; a count of zero or
			// less, such as -1 at end of stream, counts as failure.
			int iReceive = reader.read(rBuf);
			if (iReceive <= 0) {
				disConnectToSvr();
				String errorMsg = "调用executeOpt()发生错误:serverBufferedReader.read() <= 0("
						+ iReceive + ")";
				throw new ApplicationException(errorMsg);
			}
			// String.valueOf copies the whole 1024-char buffer, so it is cut to the chars actually
			// read; 17 chars read gives a 17-char string.
			ret = String.valueOf(rBuf);
			ret = ret.substring(0, iReceive);
			// 已经到达的其余回应一并读出
			while (reader.ready() && (iReceive = reader.read(rBuf)) > 0) {
				ret += String.valueOf(rBuf, 0, iReceive);
			}
		} catch (Exception ex999) {
 			System.out.println("\r\nexecuteOpt read() Exception:" + ex999.toString());
			disConnectToSvr();
			String errorMsg = "调用executeOpt()发生错误: " + ex999.toString();
			throw new ApplicationException(errorMsg);
		}

		try {
			// The connection is closed after every successful exchange; a close failure is only
			// printed, and the reply is still returned.
			disConnectToSvr();
		} catch (Exception ex9991) {
			System.out.println("\r\nexecuteOpt disConnectToSvr() Exception:" + ex9991.toString() );
		}
		return ret;
	}

	/**
	 * 功能：发送单条命令,发送失败时重连后再发送一次 输入：szMsgData
	 * 要发送的字符串; 输出：无 返回：要发送的字符串长度
	 */
	public synchronized int sndMessage(String szMsgData)
			throws ApplicationException {
		// Returns the length in chars, not the bytes written: two Chinese characters return 2,
		// while GBK sends 4 bytes.
		int iReturn = szMsgData.length();

		try {
			output.write(szMsgData.getBytes("GBK"));
		} catch (Exception exxxx111) {
		exxxx111.printStackTrace();

			this.disConnectToSvr();
			// After a failed write the connection is rebuilt and the write retried once. A
			// reconnect failure propagates as ApplicationException, while a second write failure
			// is only printed.
			this.connectToSvr(); // 重连

				System.out.println("\r\n================begin2222 print("
						+ szMsgData + ") ===============");

				try {
					output.write(szMsgData.getBytes("GBK"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				System.out.println("\r\n================end222 print("
						+ szMsgData + ") ===============");
		}

		return iReturn;
	}

	/**
	 * 功能：断开与服务器的连接 输入：无 输出：无 返回：无
	 */
	public void disConnectToSvr() {
		if (connectState == 0 || connectState == 3) {
			return; // 不需要断开,因为没有连接
		}
		if (null != socket) { // 如果socket连接对象存在
			if (null != output) { // 关闭流输出对象
				try {
					try {
							output.print("<End>" + "\n");
							output.close();
							output = null;
					} catch (Exception ec) {
						ec.printStackTrace();
					}
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			if (null != reader) {
				try {
					reader.close(); // 关闭流输入对象
					reader = null;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			try {
				// State is 3 during closing, so a call made meanwhile returns early; it ends at 0
				// whether or not close succeeds.
				connectState = 3;
				socket.close(); // 关闭socket连接对象
				socket = null;
			} catch (Exception e3) {
				e3.printStackTrace();
			}
		}
		connectState = 0;
	}

}
