/*
 * Adds an initiate overload that sets URL, identity, timeout, service name and port name by
 * calling two inherited initiate overloads in turn, returning the second one's result.
 */
package com.lanrolin.asig.soap;

/**
 * WebServiceClient2的基类:可同时指定url、身份、serviceName、portName和超时.
 */
public class SoapClient extends WebServiceClient
{
	public int initiate(String url, String principal, String credentials, String serviceName, String portName, int timeout)
	{
		// 先记下超时,再设置serviceName和portName;后一次initiate保留已记下的超时
		initiate(url, principal, credentials, timeout);
		return initiate(url, principal, credentials, serviceName, portName);
	}
}
