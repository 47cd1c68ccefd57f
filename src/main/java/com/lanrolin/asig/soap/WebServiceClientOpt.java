/*
 * Pairs one client parameter set with the client object that performs the calls. The constructor
 * picks the client type from the configured class name. Every call method first passes the current
 * url, principal, credentials and timeout to the client through initiate, so changes made by the
 * setOptParam variants take effect on the next call. Instances are shared through the manager
 * table, so such changes persist for later users of the same code.
 */
package com.lanrolin.asig.soap;

import java.util.List;

public class WebServiceClientOpt {
	private WebServiceClientParameter parameter = null;
	private IWebServiceClient client = null;
	/**
	 * An empty class name selects WebServiceClient, and any other name is loaded by reflection and
	 * built with its no-argument constructor. If loading fails, the stack trace is printed and
	 * client stays null.
	 */
	public WebServiceClientOpt(WebServiceClientParameter p) {
		this.parameter = p;
		
		if(this.parameter.getWebServiceClientClass().equals("")) {
			this.client = new WebServiceClient();
		} else {
			try {
				this.client = (IWebServiceClient)Class.forName(this.parameter.getWebServiceClientClass()).newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		// WebServiceClient2 clients also receive service name, port name and timeout at
		// construction.
		if(this.client instanceof WebServiceClient2) {
			WebServiceClient2 client2 = (WebServiceClient2)this.client;
			client2.initiate(this.parameter.getUrl(), this.parameter.getPrincipal(), this.parameter.getCredentials(),this.parameter.getServiceName(), this.parameter.getPortName(), this.parameter.getTimeout());
		}
	}
	
	public String callFunFor1StringParam(String function,String stringParameter1) {
		this.client.initiate(this.parameter.getUrl(), this.parameter.getPrincipal(), this.parameter.getCredentials(), this.parameter.getTimeout());
		return this.client.callFunFor1StringParam(function, stringParameter1);
	}

	public String callFunFor2StringParam(String function,String stringParameter1,String stringParameter2) {
		this.client.initiate(this.parameter.getUrl(), this.parameter.getPrincipal(), this.parameter.getCredentials(), this.parameter.getTimeout());
		return this.client.callFunFor2StringParam(function, stringParameter1, stringParameter2);
	}

	public String callFunFor1IntParam(String function,int intParameter1) {
		this.client.initiate(this.parameter.getUrl(), this.parameter.getPrincipal(), this.parameter.getCredentials(), this.parameter.getTimeout());
		return this.client.callFunFor1IntParam(function, intParameter1);
	}

	public String callFunFor1String2IntParam(String function,String stringParameter1,int intParameter1,int intParameter2) {
		this.client.initiate(this.parameter.getUrl(), this.parameter.getPrincipal(), this.parameter.getCredentials(), this.parameter.getTimeout());
		return this.client.callFunFor1String2IntParam(function, stringParameter1, intParameter1, intParameter2);
	}

	public String callFunFor2String2IntParam(String function,String stringParameter1,String stringParameter2,int intParameter1,int intParameter2) {
		this.client.initiate(this.parameter.getUrl(), this.parameter.getPrincipal(), this.parameter.getCredentials(), this.parameter.getTimeout());
		return this.client.callFunFor2String2IntParam(function, stringParameter1, stringParameter2, intParameter1, intParameter2);
	}
	
	/**
	 * Unlike the other call methods, this one passes service and port names, and only a
	 * WebServiceClient2 also receives the timeout. It returns the client's status code, and
	 * optResult is handed to the client for its output.
	 */
	public int CallFunction(String strSoapAction, List parameter, StringBuffer optResult) {
		if(this.client instanceof WebServiceClient2) {
			WebServiceClient2 client2 = (WebServiceClient2)this.client;
			client2.initiate(this.parameter.getUrl(), this.parameter.getPrincipal(), this.parameter.getCredentials(),this.parameter.getServiceName(), this.parameter.getPortName(), this.parameter.getTimeout());
		} else {
			this.client.initiate(this.parameter.getUrl(), this.parameter.getPrincipal(), this.parameter.getCredentials(),this.parameter.getServiceName(), this.parameter.getPortName());
		}
		
		return this.client.CallFunction(strSoapAction, parameter, optResult);
	}

	/**
	 * Replaces the parameter object reference itself rather than copying its fields.
	 */
	public void setSoapCliParam(WebServiceClientParameter parameter) {
		this.parameter = parameter;
	}
	
	/**
	 * Passes timeout 0, which the six-argument form ignores, so the current timeout is kept.
	 */
	public void setOptParam(String strUrl, String strPrincipal, String strCredentials, String strServiceName, String strPortName) {
		this.setOptParam(strUrl, strPrincipal, strCredentials, strServiceName, strPortName, 0);
	}
	
	/**
	 * An empty string or a non-positive timeout keeps the current value. For example,
	 * setOptParam("", "u", "", "", "", 0) changes only the principal.
	 */
	public void setOptParam(String strUrl, String strPrincipal, String strCredentials, String strServiceName, String strPortName, int timeout) {
		if(!strUrl.equals("")) this.parameter.setUrl(strUrl);
		if(!strPrincipal.equals("")) this.parameter.setPrincipal(strPrincipal);
		if(!strCredentials.equals("")) this.parameter.setCredentials(strCredentials);
		if(!strServiceName.equals("")) this.parameter.setServiceName(strServiceName);
		if(!strPortName.equals("")) this.parameter.setPortName(strPortName);
		if(timeout > 0) this.parameter.setTimeout(timeout);
	}
	
	public void setOptParamTimeout(int timeout) {
		if(timeout > 0) this.parameter.setTimeout(timeout);
	}
	
	/**
	 * Records the class name on the parameter set without rebuilding the current client.
	 */
	public void setOptParam(String strUrl, String strPrincipal, String strCredentials, String strServiceName, String strPortName,String webServiceClientClass) {
		if(!webServiceClientClass.equals("")) this.parameter.setWebServiceClientClass(webServiceClientClass);
		this.setOptParam(strUrl, strPrincipal, strCredentials, strServiceName, strPortName);
	}
	
	/**
	 * Returns early when the name is unchanged, so the client is rebuilt only on a real change.
	 * The temporary WebServiceClientOpt shares this parameter object, and only its client is kept.
	 */
	public void setWebServiceClientClass(String webServiceClientClass) {
		if(webServiceClientClass.equals(this.getWebServiceClientClass())) {
			return;
		}
		this.parameter.setWebServiceClientClass(webServiceClientClass);
		// 按新的类名重建客户端
		this.client = new WebServiceClientOpt(this.parameter).client;
	}
	
	public String getWebServiceClientClass() {
		return this.parameter.getWebServiceClientClass();
	}
}
