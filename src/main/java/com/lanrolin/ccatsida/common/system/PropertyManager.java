/*
 * Lazily creates one shared instance and loads asig.config.properties into it on the first lookup;
 * later lookups get trimmed values from memory. Loading tries the classpath resource first and, if
 * that throws, a file in ProtocolManager's main configuration directory. configPath is overwritten
 * with the location used, and getPropsPath then reports it. The setters replace or edit the loaded
 * table and log changes at info level.
 */
package com.lanrolin.ccatsida.common.system;

import com.lanrolin.asig.main.ProtocolManager;
import com.lanrolin.ccatsida.common.exception.ApplicationException;
import com.lanrolin.ccatsida.common.log.Debug;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;


public class PropertyManager {

    private static PropertyManager instance = null;

    private static String configPath = "/asig.config.properties";

    public static String getPropsPath(){
       return configPath;
    }

    private Properties properties = null;

    /**
     * A missing debugSwitch counts as on, and any text other than a case-insensitive "true" is
     * off. A load failure is printed to standard output and returns false.
     */
    public static final boolean debug() {

      try {
          String ds = getProperty("debugSwitch");
          if (ds == null) {
              ds = "true";
          }
          return Boolean.valueOf(ds.trim()).booleanValue();
      } catch (Exception exception) {
         System.out.print("debug():" + exception + "\r\n");
         exception.printStackTrace();
         return false;
      }
    }

    /**
     * Looks up the empty key only to force the first load; the value is discarded.
     */
    public static void loadProperty() throws ApplicationException {
        PropertyManager.getProperty("");
    }

    public synchronized static String getProperty(String attrib) throws ApplicationException {
        if (instance == null) {
            instance = new PropertyManager("/asig.config.properties");
        }
        return instance.getProp(attrib);
    }

    private PropertyManager(String propertyPath) {
    }

    protected String getProp(String attrib) throws ApplicationException {
        // properties is set before loading, so the nested lookup made by Debug.out (through
        // debug()) sees an empty table and treats debugSwitch as on, rather than starting another
        // load.
        if (instance.properties == null) {
            instance.properties = new Properties();
            InputStream in = null;
            try {

            	try
            	{
                	// getResource returns null for a missing resource, so getPath throws and
                	// control falls to the file-system path.
                	configPath = instance.getClass().getResource("/asig.config.properties").getPath();
                	in = instance.getClass().getResourceAsStream("/asig.config.properties");
            		
            	}catch(Throwable b)
            	{
            		b.printStackTrace();

            		// substring(1) drops the file name's leading slash when the directory already
            		// ends in one, so the path does not get a doubled slash.
            		if(ProtocolManager.getMainConfigDirectory().endsWith("/"))
            			configPath = ProtocolManager.getMainConfigDirectory()+"/asig.config.properties".substring(1);
            		else
            			configPath = ProtocolManager.getMainConfigDirectory()+"/asig.config.properties";
            		
            		in = new FileInputStream(configPath);
            	}
                Debug.out("参数文件调用成功");
                instance.properties.load(in);
                Debug.out("参数文件加载成功");
            } catch (FileNotFoundException ex) {
                Debug.out(ex);
                // Resetting to null lets the next lookup retry the load.
                instance.properties = null;
                throw new ApplicationException("loadProps(" + configPath +
                                               ") 文件访问出错", ex);
            } catch (IOException ioe) {
                Debug.out(ioe);
                instance.properties = null;
                throw new ApplicationException("loadProps(" + configPath + "",
                                               ioe);
            } catch (Throwable throwable) {
                Debug.out(throwable);
                instance.properties = null;
                throw new ApplicationException("loadProps(" + configPath +
                                               ") Throwable!", throwable);
            } finally {
                try {
                    // in is null if opening failed; that exception is swallowed so the load error
                    // still propagates.
                    in.close();
                } catch (Exception ex2) {
                }
            }
        }
        String value = instance.properties.getProperty(attrib);
        if (value == null) {
            return null;
        }
        return value.trim();
    }

    /**
     * If the load fails the exception propagates, but instance is already set, so a later call
     * returns it with properties still null.
     */
    public synchronized static PropertyManager getInstance() throws
        ApplicationException {
        if (instance == null) {
            loadProperty();
        }
        return instance;
    }


    public Properties getProperties() {
        return instance.properties;
    }

    public void setProperties(Properties properties) {
        // Logs only when the table changes; the message reads the current table, so one must
        // already be loaded.
        if (!properties.equals(instance.properties)) {
            Logger logger = Logger.getLogger(this.getClass().getName());
            logger.info("setProperties():[" + properties.toString() +
                        "] oldProperties:[" + instance.properties.toString() +
                        "]");
        }
        instance.properties = properties;
    }


    public void setPropertieValue(String attrib, String value) {
        Logger logger = Logger.getLogger(this.getClass().getName());
        try {
            String oldAttribValue = instance.properties.getProperty(attrib);
            if (oldAttribValue == null || !oldAttribValue.equals(value)) {
                logger.info("setPropertieValue(" + attrib + "," + value +
                            ") oldAttribValue:[" + oldAttribValue + "]");
            }
            instance.properties.setProperty(attrib, value);
        } catch (Throwable throwable) {
            logger.info("setPropertieValue Throwable:" + throwable.toString());
        }
    }


}
