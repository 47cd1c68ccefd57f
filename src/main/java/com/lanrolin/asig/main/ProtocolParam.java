/*
 * Holds the settings of one access entry as ProtocolManager reads them, plus that entry's own
 * configuration document. Every getter and setter is synchronized on the object, so a read sees
 * the last value another thread set.
 */
package com.lanrolin.asig.main;

import org.jdom.Document;

/**
 * 参数类.
 * 
 */
public class ProtocolParam {
	/**
	 * Empty-string defaults let callers compare with equals without a null check, unless a setter
	 * stores null.
	 */
	private String accessCode = "";

	private String description = "";

	private String protocolType = "";

	private String configFile = "";

	/**
	 * Defaults to true, but ProtocolManager sets it explicitly for every entry it loads.
	 */
	private boolean openTrace = true;

	/**
	 * 0xff is 255, the same value ProtocolManager passes as the fallback for logLevel.
	 */
	private int logLevel = 0xff;

	/**
	 * An empty name makes ProtocolManager.createOperation fail and return null.
	 */
	private String className = "";

	// 该节点的所有配置信息，由ProtocolManager加载
	private Document cfgDocument = null;

	/**
	 * ProtocolManager resets this to false on every load.
	 */
	private boolean hasNewConf = false;

	/**
	 * 返回接口访问逻辑代码.
	 */
	public synchronized String getAccessCode() {
		return accessCode;
	}

	/**
	 * 返回该接口访问逻辑的具体配置文件信息.
	 */
	public synchronized Document getCfgDocument() {
		return cfgDocument;
	}

	/**
	 * 返回该接口访问逻辑的Java类名. <br>在AccessProtocol.xml中没定义时,根据接口类型使用缺省类.
	 */
	public synchronized String getClassName() {
		return className;
	}

	/**
	 * 返回该接口访问逻辑的具体配置文件描述.
	 */
	public synchronized String getConfigFile() {
		return configFile;
	}

	/**
	 * 返回该接口访问逻辑的描述.
	 */
	public synchronized String getDescription() {
		return description;
	}

	/**
	 * 配置信息是否重新加载过.
	 */
	public synchronized boolean isHasNewConf() {
		return hasNewConf;
	}

	/**
	 * 返回该接口访问逻辑的日志记载级别.默认为0xff
	 */
	public synchronized int getLogLevel() {
		return logLevel;
	}

	/**
	 * 是否记录该访问逻辑的日志.
	 */
	public synchronized boolean isOpenTrace() {
		return openTrace;
	}

	/**
	 * 返回该接口访问逻辑对应的接口类型.有：JDBC、TCP Client,TCP Server,Timer,WebService Client.
	 */
	public synchronized String getProtocolType() {
		return protocolType;
	}

	/**
	 * 设接口访问逻辑代码.
	 */
	public synchronized void setAccessCode(String accessCode) {
		this.accessCode = accessCode;
	}

	/**
	 * 设接口访问逻辑的具体配置文件信息.
	 */
	public synchronized void setCfgDocument(Document cfgDocument) {
		this.cfgDocument = cfgDocument;
	}

	/**
	 * 定义接口访问逻辑的Java类名,应是BaseOperation的子类.
	 */
	public synchronized void setClassName(String className) {
		this.className = className;
	}

	/**
	 * 设接口访问逻辑的具体配置文件描述.
	 */
	public synchronized void setConfigFile(String configFile) {
		this.configFile = configFile;
	}

	/**
	 * 设接口访问逻辑的描述.
	 */
	public synchronized void setDescription(String description) {
		this.description = description;
	}

	/**
	 * 设置配置信息是否重新加载过.
	 */
	public synchronized void setHasNewConf(boolean hasNewConf) {
		this.hasNewConf = hasNewConf;
	}

	/**
	 * 设置接口访问逻辑的日志记载级别.
	 */
	public synchronized void setLogLevel(int logLevel) {
		this.logLevel = logLevel;
	}

	/**
	 * 设置是否记录该访问逻辑的日志.
	 */
	public synchronized void setOpenTrace(boolean openTrace) {
		this.openTrace = openTrace;
	}

	/**
	 * 设置该接口访问逻辑对应的接口类型.有：JDBC、TCP Client,TCP Server,Timer,WebService
	 * Client.
	 */
	public synchronized void setProtocolType(String protocolType) {
		this.protocolType = protocolType;
	}

}
