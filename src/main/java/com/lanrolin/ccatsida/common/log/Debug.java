/*
 * Writes debug output at info level to the log4j logger named after this class. It writes only
 * when that logger has info enabled and PropertyManager.debug() is true. Throwables are logged
 * with their message and stack trace, and other objects are logged as they are.
 */
package com.lanrolin.ccatsida.common.log;

import com.lanrolin.ccatsida.common.exception.ApplicationException;
import com.lanrolin.ccatsida.common.system.PropertyManager;

public class Debug
{
  
	public static void out(Object s) {
		if ( !org.apache.log4j.Logger.getLogger(Debug.class.getName()).isInfoEnabled() ) {
            return;
        }
        try {
            if ( !PropertyManager.debug() ) {
                return;
            }
            if ( s instanceof ApplicationException ) {
                org.apache.log4j.Logger.getLogger(Debug.class.getName()).info(((ApplicationException)s).getMessage(), (ApplicationException)s);
            } else if ( s instanceof Throwable ) {
            	org.apache.log4j.Logger.getLogger(Debug.class.getName()).info(((Exception)s).getMessage(), (Throwable)s);
            } else {
                org.apache.log4j.Logger.getLogger(Debug.class.getName()).info(s);
            }
        } catch ( Exception e ) {
        	// Any failure while checking the switch or logging is reduced to its message at info
        	// level, instead of reaching the caller.
        	org.apache.log4j.Logger.getLogger(Debug.class.getName()).info(e.getMessage());
        }
	}
}
