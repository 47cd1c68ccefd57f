/*
 * Wraps a log4j logger in a lazily created singleton. It filters each message by a bit mask of the
 * category flags, then writes it at info, error or debug on a logger named under "lanrolin.asig".
 * Creating the instance also fixes a root directory from where the main configuration file sits on
 * the classpath, and the config copy method writes into that directory. Callers get the object
 * through getInstance before any other call.
 */
package com.lanrolin.asig.common;

import static com.lanrolin.asig.common.AsigConstant.LOG_CONNECT_ERR;
import static com.lanrolin.asig.common.AsigConstant.LOG_DEBUG;
import static com.lanrolin.asig.common.AsigConstant.LOG_DEBUG1;
import static com.lanrolin.asig.common.AsigConstant.LOG_EJB;
import static com.lanrolin.asig.common.AsigConstant.LOG_FUN;
import static com.lanrolin.asig.common.AsigConstant.LOG_JCA;
import static com.lanrolin.asig.common.AsigConstant.LOG_MAIN;
import static com.lanrolin.asig.common.AsigConstant.LOG_MSG;
import static com.lanrolin.asig.common.AsigConstant.LOG_OPT_ERR;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.apache.log4j.Logger;

public class MyLog {
	private static MyLog instance = null;

	private Logger logger;
	/**
	 * Bit mask of enabled categories; the default 0xFFFF covers every flag in AsigConstant.
	 */
	private int logLevel;

	private MyLog() {
		logger = Logger.getLogger("lanrolin.asig");
		logLevel = 0xFFFF;
		// The root path stays "./" unless getInstance finds the configuration file.
		this.setRootPath("./");
	}
	
	public void openLog() {
		if(MyLog.instance == null) {
			return;
		}
		
	}
	
	public void closeLog() {
		if(MyLog.instance == null) {
			return;
		}
		
	}
	
	/**
	 * The level serves both as the filter mask and as the output category.
	 */
	public synchronized void log(int level, String msg) {
		log(level, level, "", msg);
	}
	
	public synchronized void log(int mainLogLvl, int levelFlag, String classPath, String msg) {
		// A message passes only if every bit of mainLogLvl is set in logLevel, and a mainLogLvl of
		// 0 always passes. With logLevel 0x5 (LOG_MAIN|LOG_OPT_ERR), a LOG_MSG message (0x8) gives
		// 0x5 & 0x8 = 0 and is dropped.
		if((logLevel & mainLogLvl) != mainLogLvl && mainLogLvl != 0) {
			return;
		}
		
		// Every message gets the current thread id appended.
		msg = msg + "[ThreadId = " + Thread.currentThread().getId() + "]";
		try {
			String loggerName = "lanrolin.asig";
			// classPath must not be null. An empty classPath selects the base "lanrolin.asig"
			// logger.
			if(!classPath.equals("")) {
				loggerName = "lanrolin.asig."+classPath;
			}
			
			Logger myLogger = Logger.getLogger(loggerName);
			
			// The checks run from the lowest bit up, so the first match decides. A levelFlag of 0
			// or LOG_MAIN logs at info, and LOG_CONNECT_ERR or LOG_OPT_ERR logs at error.
			if(levelFlag == 0) {
				myLogger.info(msg);
				return;
			} else if((levelFlag & LOG_MAIN) == LOG_MAIN) {
				myLogger.info(msg);
				return;
			} else if((levelFlag & LOG_CONNECT_ERR) == LOG_CONNECT_ERR) {
				myLogger.error(msg);
				return;
			} else if((levelFlag & LOG_OPT_ERR) == LOG_OPT_ERR) {
				myLogger.error(msg);
				return;
			}
			// Every other flag, and any unknown bit, goes to debug output and is written only when
			// that logger has debug enabled.
			if((levelFlag & LOG_MSG) == LOG_MSG) {
				if (myLogger.isDebugEnabled()) 
				{
				    myLogger.debug(msg);
				    return;
				}
			} else if((levelFlag & LOG_FUN) == LOG_FUN) {
				if (myLogger.isDebugEnabled()) 
				{
				    myLogger.debug(msg);
				    return;
				}
			} else if((levelFlag & LOG_JCA) == LOG_JCA) {
				if (myLogger.isDebugEnabled()) 
				{
				    myLogger.debug(msg);
				    return;
				}
			} else if((levelFlag & LOG_EJB) == LOG_EJB) {
				if (myLogger.isDebugEnabled()) 
				{
				    myLogger.debug(msg);
				    return;
				}
			} else if((levelFlag & LOG_DEBUG) == LOG_DEBUG) {
				if (myLogger.isDebugEnabled()) 
				{
				    myLogger.debug(msg);
				    return;
				}
			} else if((levelFlag & LOG_DEBUG1) == LOG_DEBUG1) {
				if (myLogger.isDebugEnabled()) 
				{
				    myLogger.debug(msg);
				    return;
				}
			}
			
			if (myLogger.isDebugEnabled()) 
			{
			    myLogger.debug(msg);
			    return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends the exception's text to the message and logs it, using the level as both mask and
	 * category.
	 */
	public synchronized void log(int mainLogLvl, Throwable e, String msg) {
		msg = msg + "\r\n(异常:"+e.toString() + ")";
		this.log(mainLogLvl, msg);
	}

	/**
	 * The first call looks up the main configuration file on the classpath to derive rootPath. If
	 * the file is absent, an error is logged and rootPath stays "./". Spaces encoded as %20 are
	 * restored and a leading "file:" is stripped.
	 */
	public static synchronized MyLog getInstance() {
		if (MyLog.instance == null) {
			MyLog.instance = new MyLog();
			URL urlSelf = instance.getClass().getResource("/"+AsigConstant.MainCfgFile);
			if(urlSelf == null) {
				MyLog.instance.logger.error("\r\nASIG ERROR:getClass().getResource(/"+AsigConstant.MainCfgFile+") == null.\r\n");
				return MyLog.instance;
			}
			
			String configFile = urlSelf.getPath();
			configFile = configFile.replaceAll("%20", " ");
			MyLog.instance.logger.info("getResource(/"+AsigConstant.MainCfgFile+") = \""+configFile+"\"");
			if(configFile.indexOf("file:") == 0) {
				configFile = configFile.substring(5);
			}
			
			// Inside a jar, the path is cut at ".jar" and then back to the last slash, so
			// "/app/lib/asig.jar!/AccessProtocol.xml" yields "/app/lib/". Then
			// "/app/lib/../config/" is used if it is a directory, else "../../config/", else a
			// META-INF/ directory there, created if needed.
			if(configFile.indexOf(".jar") > 0) {
				MyLog.instance.rootPath = configFile.substring(0, configFile.indexOf(".jar"));
				int nPos = MyLog.instance.rootPath.length();
				while(nPos > 0) {
					if(MyLog.instance.rootPath.charAt(nPos -1) == '/') {
						break;
					}
					nPos --;
				}
				MyLog.instance.rootPath = MyLog.instance.rootPath.substring(0, nPos);
				
			  	try {
		    		String sPath = MyLog.instance.rootPath + "../config/";
		    		File outDir = new File(sPath);
		    		if(outDir.isDirectory()) {
		    			MyLog.instance.rootPath = sPath;
		    		} else {
			    		sPath = MyLog.instance.rootPath + "../../config/";
			    		File outDir2 = new File(sPath);
			    		if(outDir2.isDirectory()) {
			    			MyLog.instance.rootPath = sPath;
			    		} else{
			    			MyLog.instance.rootPath += "META-INF/";
			    			String sRet = mkdir(MyLog.instance.rootPath);
			    			MyLog.instance.logger.info("mkdir("+MyLog.instance.rootPath+") return "+sRet);
			    		}
		    				    			
		    		}
			  	}catch (Throwable e) {
					e.printStackTrace();
				}
			} else {
				// This leaves the directory with its trailing slash.
				MyLog.instance.rootPath = configFile.substring(0, configFile.length()-AsigConstant.MainCfgFile.length());
			}
			
			MyLog.instance.logger.info("ASIG rootPath = \""+MyLog.instance.rootPath+"\"");
			
		}

		return MyLog.instance;
	}

	public int getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(int logLevel) {
		this.logLevel = logLevel;
	}
	
	/**
	 * The argument is not used; this returns the same singleton as getInstance().
	 */
	public static synchronized MyLog getInstance(String oldLogfile) {
		if (MyLog.getInstance() == null) {
			return null;
		}
		
		return MyLog.instance;
	}
	
	/**
	 * Reports the outcome only as message text: a file of the same name, a failed or successful
	 * creation, or a directory that already exists.
	 */
	public static String mkdir(String pathString) {
		File file = new File(pathString);
		String sRet;
		if (file.isFile()) {
			sRet = "错误原因:已有同名文件" + file.getAbsolutePath() + "存在。";
			return sRet;
		}

		if (!file.exists()) {
			boolean bReturn = file.mkdirs();
			if (!bReturn) {
				sRet = "错误原因:目录" + file.getAbsolutePath()
						+ "创建失败，原因不明！";
			} else {
				sRet = "成功创建目录:" + file.getAbsolutePath();
			}
		} else {
			sRet = "目录" + file.getAbsolutePath() + "已存在.";
		}
		return sRet;
	}
	
	/**
	 * Returns the number of bytes copied, -1 if either file cannot be opened, and -2 if reading or
	 * writing fails. With bAppend set, data is added to the end of dest instead of replacing it.
	 */
	public int copyFile(String src, String dest,boolean bAppend) {
		int bytesum = 0;
		int byteread = 0;
		InputStream in = null;
		OutputStream out;

		try {
			in = new FileInputStream(new File(src));
			out = new FileOutputStream(dest, bAppend);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			try { if (in != null) in.close(); } catch (IOException e2) {}
			return -1;
		}

		byte[] buffer = new byte[1024];

		try {
			while ((byteread = in.read(buffer, 0, buffer.length)) > 0) {
				out.write(buffer, 0, byteread);
				bytesum += byteread; 
			}

			out.flush();
			out.close();
			in.close();

		} catch (IOException e) {
			e.printStackTrace();
			try { out.close(); } catch (IOException e2) {}
			try { in.close(); } catch (IOException e2) {}
			return -2;
		}

		return bytesum;
	}
	
	/**
	 * Copies a classpath resource into rootPath only when no file of that name is there yet. It
	 * returns the byte count, or 0 when the file exists, the resource is missing or the copy
	 * fails. It reads the singleton's rootPath, so getInstance must have run.
	 */
	public int copyCfgFileToMETINF(String fileName) {
		int bytesum = 0;
		int byteread = 0;		
		
		String destFile = MyLog.instance.rootPath;
		destFile += fileName;
		
		File file = new File(destFile);	
		
		if (file.isFile()) {
			return 0;
		}		

		logger.info("copyFile("+fileName+","+destFile+") begin ....");
		InputStream in = null;
		OutputStream out = null;
		try {
			in = this.getClass().getResourceAsStream("/"+fileName);
			if(in == null) {
				logger.info("copyFile("+fileName+","+destFile+") return 0,"
							+"because getResourceAsStream(/"+fileName+") return null!");
				return 0;
			}
			out = new FileOutputStream(new File(destFile));
			
			
			byte[] buffer = new byte[1024];		
			// the count is only reported once the whole copy has succeeded
			int copied = 0;

			while ((byteread = in.read(buffer, 0, buffer.length)) > 0) {
				out.write(buffer, 0, byteread);
				copied += byteread; 
			}
			bytesum = copied;

			out.flush();
			out.close();
			in.close();
			
		} catch (Exception e) {
			e.printStackTrace();
			logger.info("copyFile("+fileName+","+destFile+") Exception: "+e.toString());
			// a partly written file is removed, so the next call copies it again
			try { if (out != null) out.close(); } catch (IOException e2) {}
			try { if (in != null) in.close(); } catch (IOException e2) {}
			if (out != null) file.delete();
			bytesum = 0;
		}
		
		logger.info("copyFile("+fileName+","+destFile+") return "+bytesum+"");

		return bytesum;
	}

	public String getRootPath() {
		return rootPath;
	}

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}
	
	/**
	 * getInstance sets this to a path ending in '/', and copyCfgFileToMETINF appends file names to
	 * it directly.
	 */
	private String rootPath;
}
