/*
 * Plain holder for one web service client's connection settings: url, principal, credentials,
 * service and port names, client class name and timeout.
 */
package com.lanrolin.asig.soap;

public class WebServiceClientParameter {
	private String url;
	private String principal;
	private String credentials;
	
	private String serviceName;
	private String portName;
	
	private String webServiceClientClass;

	/**
	 * The manager stores 0 here when the configured value does not parse.
	 */
	private int timeout;
	
	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	/**
	 * Url, principal and credentials start as empty strings, while the other strings start null
	 * and timeout starts at 0.
	 */
	public WebServiceClientParameter() {
		this.setUrl("");
		this.setPrincipal("");
		this.setCredentials("");
	}
	
	/**
	 * Copies only url, principal and credentials, and the other fields keep their defaults of null
	 * and 0.
	 */
	public WebServiceClientParameter(WebServiceClientParameter parameter) {
		this.setUrl(parameter.url);
		this.setPrincipal(parameter.principal);
		this.setCredentials(parameter.credentials);
	}
	
	public String getCredentials() {
		return credentials;
	}

	public String getPrincipal() {
		return principal;
	}

	public String getUrl() {
		return url;
	}

	public void setCredentials(String credentials) {
		this.credentials = credentials;
	}

	public void setPrincipal(String principal) {
		this.principal = principal;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getPortName() {
		return portName;
	}

	public void setPortName(String portName) {
		this.portName = portName;
	}

	public String getWebServiceClientClass() {
		return webServiceClientClass;
	}

	public void setWebServiceClientClass(String webServiceClientClass) {
		this.webServiceClientClass = webServiceClientClass;
	}
}
