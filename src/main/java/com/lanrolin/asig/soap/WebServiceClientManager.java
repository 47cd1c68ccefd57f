/*
 * Builds and holds one process-wide table that maps a configuration code to a WebServiceClientOpt.
 * The entries come from root\webServiceClient\baseConfig in the document that ProtocolManager
 * supplies. getInstance creates the single instance and loads it on first use. reLoadCfg rereads
 * the same entries, and getOpt looks an entry up by code.
 */
package com.lanrolin.asig.soap;

import com.lanrolin.asig.common.AsigConstant;
import com.lanrolin.asig.common.MyLog;
import com.lanrolin.asig.common.XmlStrParser;
import com.lanrolin.asig.main.ProtocolManager;

import java.util.HashMap;

/**
 * WebService客户端管理实例.
 *
 */
public class WebServiceClientManager {
	/**
	 * Keys are the "code" values, and a repeated code keeps the later entry.
	 */
	private HashMap optMap = new HashMap();
	public static synchronized WebServiceClientManager getInstance() {
		if (instance == null) {
			// instance must be assigned before loadConfig runs, because loadConfig clears
			// instance.optMap.
			instance = new WebServiceClientManager();
			instance.loadConfig();
		}
		return instance;
	}
	
	private static WebServiceClientManager instance=null;
	
    private WebServiceClientManager(){ }

    /**
     * 数据读取协议表并建立索引.
     *
     * @return int 返回0表示成功,小于0表示错误,加载协议数量
     */
    public int reLoadCfg() {
        return loadConfig();
    }
    
    /**
     * Returns the number of entries loaded, or R_ERRORBASECONFIG when no configuration document is
     * usable. If an exception stops the loop, the table keeps the entries built so far and the
     * result is the non-negative value that openFromDocument returned.
     */
    private int loadConfig() {
        int returnVal = 0;
        int i, iCount;
        XmlStrParser xmlParser = new XmlStrParser();

        /* 检查配置文档实例 */
        if (ProtocolManager.getInstance().getCfgDocument() == null) {
        	MyLog.getInstance().log(AsigConstant.LOG_MAIN, "WebServiceClientManager loadCfg fail!");
            return AsigConstant.R_ERRORBASECONFIG;
        }
        
        /* 提取协议定义 */
        returnVal = xmlParser.openFromDocument(ProtocolManager.getInstance().getCfgDocument());
        if (returnVal < 0) {
            return AsigConstant.R_ERRORBASECONFIG;
        }
        // 配置可读时才清空原有的客户端表
    	instance.optMap.clear();
        String path = "root\\webServiceClient\\baseConfig";
        xmlParser.getNodeList(path);
        iCount = xmlParser.getTotalNode();
        try {
            for (i = 0; i < iCount; i++) {
                xmlParser.getElement(i);
                WebServiceClientParameter parameter = new WebServiceClientParameter();
                parameter.setUrl(xmlParser.getKey("url"));
                parameter.setPrincipal(xmlParser.getKey("principal"));
                parameter.setCredentials(xmlParser.getKey("credentials"));
                parameter.setServiceName(xmlParser.getKey("serviceName"));
                parameter.setPortName(xmlParser.getKey("portName"));
                // A missing or non-numeric timeout falls back to 0.
                int timeout = 0;
                try {
                	timeout = Integer.parseInt(xmlParser.getKey("timeout"));
                } catch (Exception e) {

                }
                parameter.setTimeout(timeout);
                parameter.setWebServiceClientClass(xmlParser.getKey("webServiceClientClass"));
                WebServiceClientOpt opt = new WebServiceClientOpt(parameter);
                optMap.put(xmlParser.getKey("code"), opt);
            }
            
            returnVal = i;
            MyLog.getInstance().log(AsigConstant.LOG_MAIN,
                                "Init SocketCliManage finished, Total Protocol is " +
                                i);
        } catch (Exception e) {
        	MyLog.getInstance().log(AsigConstant.LOG_DEBUG, "无法读取路由表!\r\n");
        }
        return returnVal;
    }
    
    public WebServiceClientOpt getOpt(String key) {
    	return (WebServiceClientOpt)this.optMap.get(key);
    }
}
