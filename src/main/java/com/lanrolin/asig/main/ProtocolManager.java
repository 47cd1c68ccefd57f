/*
 * Keeps one shared manager that loads the main XML configuration, joins the files named by its
 * include entries into it, and builds two maps: access code to ProtocolParam and function name to
 * FunctionMap. The first getInstance call creates the manager and runs the load, and reLoadCfg
 * repeats the load under the instance lock. getOperationClass looks up a ProtocolParam and builds
 * a new BaseOperation from its class name by reflection. call hands an XML request string to
 * ProtocolInterface and turns an exception into an XML reply.
 */
package com.lanrolin.asig.main;

import com.lanrolin.asig.common.AsigConstant;
import com.lanrolin.asig.common.CommonFun;
import com.lanrolin.asig.common.MyLog;
import com.lanrolin.asig.common.XmlStrParser;
import com.lanrolin.ccatsida.common.util.StringUtils;

import java.util.HashMap;

import org.jdom.Document;

/**
 * 管理和实例化访问逻辑的类.
 * 
 */
public class ProtocolManager  {
	/**
	 * Access code to ProtocolParam; when two access entries share a code, put keeps the later one.
	 */
	private HashMap protocols = new HashMap();
	private HashMap functionMaps = new HashMap();
	
	/**
	 * Merged main configuration. A reload that cannot open the main file keeps the previous
	 * document here.
	 */
	private Document cfgDocument;
	
	private static ProtocolManager instance = null;



	private ProtocolManager() {
	}

	public synchronized static ProtocolManager getInstance() {
		if (instance == null) {
			// The instance is stored before loadCfg runs because loadCfg reaches it through
			// instance and getInstance(). That nested call re-enters the class lock this thread
			// already holds and returns the same object rather than creating another.
			instance = new ProtocolManager();
			instance.loadCfg();
		}
		return instance;
	}
	
	/**
	 * 重新加载配置文件AccessProtocol.xml.
	 * 
	 * @return 加载的协议访问逻辑个数,失败时为负数
	 */
	public synchronized int reLoadCfg() {
		return loadCfg();
	}

	//读AccessProtocol.xml配置文件. 
	private synchronized int loadCfg() {
		MyLog.getInstance().log(0, "ProtocolManager.loadCfg() begin...");

		XmlStrParser xmlRecord = null;
		
		int totAccessProtocol = 0;
		
		// Both maps are emptied first, so when the main file cannot be opened they are rebuilt
		// from the document kept by the previous load.
		protocols.clear();
		functionMaps.clear();
		
		// 首先仅仅是加载主配置文件
		xmlRecord = new XmlStrParser();
		int ret = xmlRecord.open(getMainConfigDirectory() + AsigConstant.MainCfgFile);
		//如果主程序运行目录中没有配置文件。则试图到最顶层路径搜索配置文件
		if(ret == XmlStrParser.ERR_NOFOUNDFILE){
			ret = xmlRecord.open(AsigConstant.MainCfgFile);
		}
		// 打开失败时保留已有的配置文档
		if(ret >= 0){
			//先扩展参数到XML文件中，全部扩展结束后重新解析，形成一个完整的配置文件
			XmlStrParser newXmlRecord = new XmlStrParser();
			// Includes are joined into a copy, so xmlRecord keeps the unmodified main file for
			// walking its include list; an include with an empty file attribute is skipped.
			newXmlRecord.openFromString(xmlRecord.getDocumentString());
			xmlRecord.getNodeList("root\\expandThisCfgFile\\include");
			int total_node = xmlRecord.getTotalNode();
			for(int i = 0;i < total_node;i++){
				xmlRecord.getElement(i);
				if(!xmlRecord.getAttribute("file").equals("")){
					newXmlRecord.joinXmlFile("\\",xmlRecord.getAttribute("file"),true);
				}
			}
			instance.setCfgDocument(newXmlRecord.getDocument());
		}
		
		//仅仅是为了建立一个初始的Config对象
		xmlRecord = new XmlStrParser();
		
		if (getInstance().getCfgDocument() == null){
			MyLog.getInstance().log(AsigConstant.LOG_MAIN, "ProtocolManager loadCfg fail!");		
			return AsigConstant.R_ERRORBASECONFIG;//没有找到相关的接口配置
		}
			
		//从静态变量中获得配置信息
		//不需要重复读取配置
		ret = xmlRecord.openFromDocument(getInstance().getCfgDocument());	
		if (ret < 0) {
			MyLog.getInstance().log(AsigConstant.LOG_MAIN,
					"ProtocolManager.loadCfg() fail,because can not open AccessProtocol.xml...");
			return AsigConstant.R_ERRORBASECONFIG;//没有找到相关的接口配置
		}
		xmlRecord.getNodeList("root\\accessConfig\\access");
		int total_node = xmlRecord.getTotalNode();

		for (int i = 0; i < total_node; i++) {			
			xmlRecord.getElement(i);
			ProtocolParam param = new ProtocolParam();
			param.setAccessCode(xmlRecord.getKey("code"));
			param.setDescription(xmlRecord.getKey("description"));
			param.setProtocolType(xmlRecord.getKey("type"));
			param.setConfigFile(xmlRecord.getKey("configFile"));
			// Only the text true, in any letter case, turns tracing on; any other value gives
			// false.
			if(xmlRecord.getKey("openTrace").equalsIgnoreCase("true")){
				param.setOpenTrace(true);
			} else{
				param.setOpenTrace(false);
			}
			param.setLogLevel(CommonFun.toInt(xmlRecord.getKey("logLevel"),255));
			
			// The access entry whose code is main also sets the global log level.
			if (param.getAccessCode().equals("main")) {
				MyLog.getInstance().setLogLevel(param.getLogLevel());
			}

			param.setClassName(xmlRecord.getKey("javaBean"));
			// An empty javaBean picks a class from the type, e.g. type TCP Client gives
			// SocketCliProxy. toWebServiceAsig, toEjbAsig and unknown types leave the name empty,
			// so createOperation later fails in Class.forName and returns null.
			if(param.getClassName().compareTo("") == 0){
				String className = "";
				String accessType = xmlRecord.getKey("type");
				if (accessType.equals("JDBC")) {
					className = "com.lanrolin.asig.database.DbOptProxy";
				} else if (accessType.equals("TCP Server")) {
					className = "com.lanrolin.asig.socket.SocketSvrProxy";
				} else if (accessType.equals("TCP Client")) {
					className = "com.lanrolin.asig.socket.SocketCliProxy";
				} else if (accessType.equals("Timer")) {
					className = "com.lanrolin.asig.timer.TimerOptProxy";
				} else if (accessType.equals("WebService Client")) {
					className = "com.lanrolin.asig.soap.WebServiceClientProxy";
				} else if (accessType.equals("toWebServiceAsig")) {
					className = "";
				} else if (accessType.equals("toEjbAsig")) {
					className = "";
				} else {
					MyLog.getInstance().log(AsigConstant.LOG_MAIN,
							"Config file error. root\\accessConfig\\access\\id="
									+ param.getAccessCode());
				}
				param.setClassName(className);
			}
			param.setHasNewConf(false);
				{
				XmlStrParser accessRecord = new XmlStrParser();
				// Entries without a configFile keep a null document; otherwise the path under the
				// main directory is tried first, and the path as written only when that file is
				// not found.
				if(!xmlRecord.getKey("configFile").equals("")){
					ret = accessRecord.open(getMainConfigDirectory() + xmlRecord.getKey("configFile"));
					if(ret == XmlStrParser.ERR_NOFOUNDFILE){
						//在应用程序目录下可能找不到此文件，按原路径再试
						accessRecord.open(xmlRecord.getKey("configFile"));
					}
					param.setCfgDocument(accessRecord.getDocument());
				}
			}
			// The returned count counts entries, so it exceeds protocols.size() when codes repeat:
			// three entries with two distinct codes return 3 but log 2.
			totAccessProtocol++;
			protocols.put(param.getAccessCode(),param);
		}
		
		// Runs before cfgDocument is replaced below, so the function map is read from the document
		// stored after the includes were joined.
		instance.loadFunctionMap();
				
		instance.setCfgDocument(xmlRecord.getDocument());
		MyLog.getInstance().log(AsigConstant.LOG_MAIN,
				"Init ProtocolManager finished, Total Protocol is " + protocols.size());
		
		return totAccessProtocol;
	}
	

	/**
	 * 按访问代码创建并初始化对应的访问逻辑类.
	 */
	public BaseOperation getOperationClass(String accessCode) {
		if (instance == null) {
			return null;
		} else{
			// An unknown access code gives a null param and therefore a null operation. The map is
			// read under the lock that reLoadCfg holds while it clears and refills it.
			ProtocolParam param;
			synchronized (instance) {
				param = (ProtocolParam) instance.protocols.get(accessCode);
			}
			// Reflection and init run outside the lock, and each call yields a new operation
			// object.
			return ProtocolManager.createOperation(param);
		}
	}

	private static BaseOperation createOperation(ProtocolParam param) {
		if (param == null) {
			return null;
		}

		BaseOperation operation = null;
		try {
			// The class needs a public no-argument constructor. A class that is not a
			// BaseOperation raises ClassCastException, which, like unchecked exceptions from init,
			// is not caught here.
			operation = (BaseOperation)Class.forName(param.getClassName()).newInstance();			
			operation.init(param);
		} catch (ClassNotFoundException e) {
			MyLog.getInstance().log(AsigConstant.LOG_DEBUG,e,"CreteOperationClass fail");
			return null;
		} catch (IllegalAccessException e) {
			MyLog.getInstance().log(AsigConstant.LOG_DEBUG,e,"CreteOperationClass fail");
			return null;
		} catch (InstantiationException e) {
			MyLog.getInstance().log(AsigConstant.LOG_DEBUG,e,"CreteOperationClass fail");
			return null;
		}
		
		return operation;
	}
	
	/**
	 * Keys entries by their name attribute, so a repeated name keeps the last one. Returns -1 when
	 * there is no document or it cannot be opened, else 0; loadCfg ignores the result.
	 */
	private int loadFunctionMap(){		
		XmlStrParser xmlRecord = new XmlStrParser();	
		if (getInstance().getCfgDocument() == null){
			MyLog.getInstance().log(AsigConstant.LOG_MAIN, "ProtocolManager readFunctionMap fail!");		
			return -1;
		}
		int ret = xmlRecord.openFromDocument(getInstance().getCfgDocument());
		if(ret < 0){
			return -1;
		}
		xmlRecord.getNodeList("root\\functionMap\\function");
		int totFunction = xmlRecord.getTotalNode();
		for(int i = 0;i < totFunction;i++){
			xmlRecord.getElement(i);
			FunctionMap fm = new FunctionMap();
			fm.setAccessCode(xmlRecord.getKey("accessCode"));
			fm.setFunction(xmlRecord.getKey("function"));
			functionMaps.put(xmlRecord.getKey("name"),fm);
		}
		return 0;
	}

	
	/**
	 * Returns the live map itself, so the lock covers only fetching the reference;
	 * getFunctionMapArry does the same.
	 */
	public synchronized HashMap getProtocolArry(){
		return instance.protocols;
	}
	
	public synchronized HashMap getFunctionMapArry(){
		return instance.functionMaps;
	}
	
	/**
	 * 交互接口,抛异常时打印堆栈并返回包含异常信息的XML串.
	 * 
	 * @param xmlDoc 其它应用访问ASIG时所传入的XML串
	 * @return ASIG所传出的XML串
	 */
	public static String call(String xmlDoc){
		try {
			ProtocolInterface proc = new ProtocolInterface();
			return proc.call(xmlDoc);
		} catch (Exception ex) {
			try {
				StringBuffer xml = new StringBuffer();
				xml
						.append("<?xml version=\"1.0\"  encoding=\"GBK\"?>");
				xml.append("\r\n");
				xml.append("<root>\r\n\t<exception>").append(
						StringUtils.escapeForXML(ex.toString())).append(
						"</exception>\r\n</root>");
				ex.printStackTrace();

				return xml.toString();
			} catch (Exception e) {
				
			}
		}	
		return "";
	}
	public synchronized Document getCfgDocument() {
		return cfgDocument;
	}
	private synchronized void setCfgDocument(Document cfgDocument) {
		this.cfgDocument = cfgDocument;
	}
	
	/**
	 * Gives the not-loaded message both when no document exists and when it cannot be reopened;
	 * otherwise serialises it as GB2312.
	 */
	public synchronized String getCfgTxt(){
		if(this.cfgDocument == null){
			return "ASIG主配置没有被成功装载";
		} else{
			XmlStrParser xmlRecord = new XmlStrParser();
			int ret = xmlRecord.openFromDocument(cfgDocument);
			if (ret < 0) {
				return "ASIG主配置没有被成功装载";
			} else{
				return xmlRecord.getDocumentString("GB2312");
			}
		}
	}
	public static String getMainConfigDirectory(){
		return MyLog.getInstance().getRootPath();
	}
}
