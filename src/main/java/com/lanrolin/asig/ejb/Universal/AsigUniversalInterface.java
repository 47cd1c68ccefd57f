/*
 * Remote call contract: one XML request string goes in and one XML result string comes back.
 */
package com.lanrolin.asig.ejb.Universal;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * ASIG通用EJB的远程接口:传入调用XML,返回结果XML.
 */
public interface AsigUniversalInterface extends Remote {
	public String call(String xmlDoc) throws RemoteException;
}
