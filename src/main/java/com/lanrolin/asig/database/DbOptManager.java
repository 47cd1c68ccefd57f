/*
 * Builds and holds a lazily created singleton map from access code to DbOptBase, read from the
 * root\\jdbc\\baseConfig nodes of the configuration document that ProtocolManager already holds.
 * Each node yields either a pool-based entry or, when poolName is empty, a direct-connection entry
 * built from IP, port, instance, user and password. Each entry also gets the log level of the
 * ProtocolParam with the same code. Callers such as DbOptProxy look entries up by code, and
 * reLoadCfg rebuilds the same map in place.
 */
package com.lanrolin.asig.database;

import com.lanrolin.asig.common.AsigConstant;
import com.lanrolin.asig.common.MyLog;
import com.lanrolin.asig.common.XmlStrParser;
import com.lanrolin.asig.main.ProtocolManager;
import com.lanrolin.asig.main.ProtocolParam;

import java.util.HashMap;

public class DbOptManager {
    /**
     * Keyed by each node's code attribute; a duplicate code overwrites the earlier entry because
     * put replaces it.
     */
    private HashMap        dbOptBaseArry = new HashMap();
    private static DbOptManager instance;

    public static synchronized DbOptManager getInstance() {
        if (instance == null) {
            instance = new DbOptManager();
        }
        return instance;
    }

    private DbOptManager() {
        loadCfg();
    }

    public int reLoadCfg(){
        return loadCfg();
    }
    
    private int loadCfg() {
        // Cleared before the config check, so a reload that fails on a missing document leaves the
        // map empty rather than stale.
        dbOptBaseArry.clear();
        XmlStrParser xml = new XmlStrParser();
        if (ProtocolManager.getInstance().getCfgDocument()==null){
            MyLog.getInstance().log(AsigConstant.LOG_MAIN, "DbOptManager loadCfg fail!");
            return AsigConstant.R_ERRORBASECONFIG;
        }
        int resNo = xml.openFromDocument(ProtocolManager.getInstance().getCfgDocument());
        if (resNo < 0) {
            return AsigConstant.R_ERRORBASECONFIG;
        }
        xml.getNodeList("root\\jdbc\\baseConfig");
        int totalNode = xml.getTotalNode();
        try {
            for (int i = 0; i < totalNode; i++) {
                xml.getElement(i);
                DbOptBase dbOpt = new DbOptBase();
                String code = xml.getKey("code");
                String poolName = xml.getKey("poolName");
                String dbType=xml.getKey("dbType");
                dbOpt.setPoolName(poolName);
                dbOpt.setDbType(dbType);
                // no pool name configured: connect directly with the given parameters
                if (poolName.equals("")){
                    String dbIP = xml.getKey("dbIP");
                    String dbPort = xml.getKey("dbPort");
                    String dbInstance = xml.getKey("dbInstance");
                    String dbUserName = xml.getKey("dbUserName");
                    String dbPasswd = xml.getKey("dbPasswd");
                    dbType=xml.getKey("dbType");
                    // Replaces the pool-based object, so the pool name and type set above are
                    // dropped and the type goes through the constructor instead.
                    dbOpt=new DbOptBase(dbIP, dbPort, dbInstance, dbUserName, dbPasswd,dbType);
                }
                try{
                    // If no ProtocolParam has this code, pp is null and the resulting exception is
                    // only printed; the entry is still stored without a log level.
                    ProtocolParam pp=(ProtocolParam)ProtocolManager.getInstance().getProtocolArry().get(code);
                    dbOpt.setLogLevel(pp.getLogLevel());
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                    
                }
                dbOptBaseArry.put(code, dbOpt);
            }
            MyLog.getInstance().log(AsigConstant.LOG_MAIN,
                    "Init DbOptManager finished, Total Protocol is "
                            + totalNode);
        } catch (Exception ex) {
            MyLog.getInstance().log(AsigConstant.LOG_DEBUG,
                    "无法读取JDBC连接池名称!\r\n");
        }
        // Returns the node count even when an exception cut the loop short, so a positive result
        // does not prove every node was stored.
        return totalNode;
    }

    public HashMap getDbOptBaseArry() {
        return dbOptBaseArry;
    }
    
}
