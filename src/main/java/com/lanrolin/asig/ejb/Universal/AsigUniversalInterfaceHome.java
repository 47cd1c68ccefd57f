/*
 * Home interface whose create method hands back the remote AsigUniversalInterface on which call is
 * then made.
 */
package com.lanrolin.asig.ejb.Universal;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * ASIG通用EJB的Home接口,由ProtocolInterface.callEjb通过JNDI查找.
 */
public interface AsigUniversalInterfaceHome extends Remote {
	public AsigUniversalInterface create() throws RemoteException;
}
