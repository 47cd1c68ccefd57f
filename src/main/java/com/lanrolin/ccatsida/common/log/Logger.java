/*
 * Writes a message at debug level to the log4j logger named after this class, when debug logging
 * is enabled.
 */
package com.lanrolin.ccatsida.common.log;

public class Logger {
    private Logger() {
    }

    public static void log(String msg) {
        org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(Logger.
            class.getName());
        if (logger.isDebugEnabled()) {
            logger.debug(msg);
        }
    }

}
