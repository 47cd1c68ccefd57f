/*
 * Uploads local files to an FTP server with commons-net. connect opens the connection and logs in,
 * switching to binary transfers and passive mode; sendFile stores one file under its base name in
 * the server's current directory; stop logs out and disconnects. connect must come first, since
 * the other two use the client it creates.
 */
package com.lanrolin.asig.other;

import com.lanrolin.asig.common.AsigConstant;
import com.lanrolin.asig.common.MyLog;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * 连接FTP客户端，目前只支持PUT文件。
 * 
 */
public class MyFtpClient {
	private FTPClient ftpClient;

	private DataOutputStream dataOutputStream;

	private OutputStream telnetOutputStream;
	
	/**
	 * Set by connect and used only in log messages.
	 */
	public String hostname = "";

	public void init() {

	}

	/**
	 * 连接FTP服务器
	 * 
	 * @param ip
	 *            FTP服务器IP
	 * @param username
	 *            用户名
	 * @param password
	 *            用户密码
	 * @return 如果成功返回ture，否则返回false。
	 */
	public boolean connect(String ip, String username, String password) {
		this.hostname = ip;
		
		boolean result = true;
		try {
			ftpClient = new FTPClient();
			ftpClient.connect(ip);
			// A refused login returns false but leaves the control connection open, so stop is
			// still needed to close it.
			if (ftpClient.login(username, password)) {
				// 以二进制方式传输
				ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
				ftpClient.enterLocalPassiveMode();
			} else {
				result = false;
				MyLog.getInstance().log(AsigConstant.LOG_DEBUG, "无权限与主机:" + ip + "连接!");
			}
		} catch (IOException ioex) {
			result = false;
			MyLog.getInstance().log(AsigConstant.LOG_DEBUG, "连接主机:" + ip + "失败!");
		} catch (SecurityException se) {
			result = false;
			MyLog.getInstance().log(AsigConstant.LOG_DEBUG, "无权限与主机:" + hostname + "连接!");
		}
		if(result == true) {
			MyLog.getInstance().log(AsigConstant.LOG_DEBUG, "连接主机:" + hostname + "成功!");
		}
		return result;
	}

	/**
	 * 关闭连接
	 */
	public void stop() {
		// Throws NullPointerException if connect was never called, since ftpClient is then null.
		try {
			ftpClient.logout();
			ftpClient.disconnect();
		} catch (IOException ex) {
			// 忽略关闭时的错误
		}
	}

	/**
	 * 上传文件到FTP服务器
	 * 
	 * @param file
	 *            文件绝对路径
	 * @return 上传成功返回true,否则返回false。
	 */
	public boolean sendFile(String file) {
		boolean result = true;
		if (ftpClient != null) {
			MyLog.getInstance().log(AsigConstant.LOG_DEBUG, "正在粘贴文件,请耐心等待....");
			try {
				// 取得文件名(最后一个/或\之后)。
				String filename = file.substring(Math.max(file.lastIndexOf('/'),
						file.lastIndexOf('\\')) + 1);
				// 创建文件随机访问流对象，只供读取。
				RandomAccessFile fin = new RandomAccessFile(file, "r");
				// 开始传送。
				fin.seek(0); // 把文件指针移到开始处。
				telnetOutputStream = ftpClient.storeFileStream(filename);
				// A null stream means the server refused the transfer; its reply text becomes the
				// IOException message, which is caught below as a failure.
				if (telnetOutputStream == null) {
					fin.close();
					throw new IOException(ftpClient.getReplyString());
				}
				dataOutputStream = new DataOutputStream(telnetOutputStream);
				// Copies one byte at a time until the read position reaches the file length.
				while (fin.getFilePointer() < fin.length()) {
					int tmp = fin.read();
					dataOutputStream.write(tmp);
				}
				//关闭连接。
				telnetOutputStream.close();
				fin.close();
				// Must follow closing the data stream, so that the server's final reply for the
				// transfer can be read.
				if (!ftpClient.completePendingCommand()) {
					throw new IOException(ftpClient.getReplyString());
				}
				MyLog.getInstance().log(AsigConstant.LOG_DEBUG, "粘贴成功!");

			} catch (IOException ioex) {
				MyLog.getInstance().log(AsigConstant.LOG_DEBUG, "粘贴失败!");
				result = false;
			}
		} else {
			// Reached when connect was never called.
			result = false;
		}
		return result;
	}

	public static void main(String args[]) {
		MyFtpClient ftp = new MyFtpClient();
		ftp.init();
		ftp.connect("127.0.0.1", "Administrator", "<password>");
		ftp.sendFile(
				"F:\\work\\j2ee\\112\\source\\MultiProtocolInterface\\config\\log.txt");
		ftp.stop();

	}
}
