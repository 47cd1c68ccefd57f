/*
 * Wraps a log4j Logger behind info, debug, error and warn calls, each of which prints to standard
 * output instead whenever no logger is set. The logger name is chosen at construction and can be
 * replaced later with setLogName.
 */
package com.lanrolin.ccatstep.common;

import org.apache.log4j.Logger;

public class RtsLog4jProxy {

	public RtsLog4jProxy(){
		// getClass() returns the runtime class, so a subclass logs under its own name.
		setLogName(getClass().getName());
	}
	
	public RtsLog4jProxy(String strLogName){
		setLogName(strLogName);
	}
    
    public void setLogName(String strLogName){
		logger = Logger.getLogger(strLogName);    	
    }
    
    public void info(Object objMsg){
    	if ( logger == null ){
    		System.out.println(objMsg);
    	}
    	else logger.info(objMsg);
	}
    public void debug(Object objMsg){
    	if ( logger == null ){
    		System.out.println(objMsg);
    	}
    	else logger.debug(objMsg);
	}
    public void error(Object objMsg){
    	if ( logger == null ){
    		System.out.println(objMsg);
    	}
    	else logger.error(objMsg);
	}
    public void warn(Object objMsg){
    	if ( logger == null ){
    		System.out.println(objMsg);
    	}
    	else logger.warn(objMsg);
	}
    
    private Logger logger;
}
