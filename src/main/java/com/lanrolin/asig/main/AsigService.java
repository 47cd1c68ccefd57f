/*
 * Exposes the gateway's database and XML entry points as plain string-in, string-out methods. A
 * constructor resolves an access code, defaulting to main, to its ProtocolParam and asks
 * ProtocolManager for the matching operation, which must be a DbOptProxy. Each execute method
 * forwards to that proxy, turns a thrown exception into an XML document with an EXCEPTION element,
 * and returns a plain-text message when no proxy could be created. executeXML and call go through
 * ExecuteOther and ProtocolManager instead and do not need the proxy.
 */
package com.lanrolin.asig.main;

import com.lanrolin.asig.common.AsigConstant;
import com.lanrolin.asig.common.MyLog;
import com.lanrolin.asig.database.DbOptBase;
import com.lanrolin.asig.database.DbOptProxy;
import com.lanrolin.ccatsida.common.util.StringUtils;

public class AsigService {
    /**
     * Stays null when the protocol or its operation could not be obtained; every execute method
     * checks it first.
     */
    private DbOptProxy proxy;
    /**
     * Also consulted by executeXML for its access code.
     */
    private ProtocolParam protocolParam;

    public AsigService(){
        // Only the main access code is used here; the other constructor chooses one.
        protocolParam=(ProtocolParam)ProtocolManager.getInstance().getProtocolArry().get("main");
        if (protocolParam==null){
            MyLog.getInstance().log(AsigConstant.LOG_MAIN, "create AsigService fail!interface count is "+ProtocolManager.getInstance().getProtocolArry().size());
            return ;
        }
        try {
            // The operation for the code must be a DbOptProxy; a failed lookup or cast is printed
            // and leaves proxy null.
            proxy=(DbOptProxy)ProtocolManager.getInstance().getOperationClass("main");
        } catch (Exception ex) {
            ex.printStackTrace();
            return ;
        }
    }
    
    public AsigService(String accessCode){
        // Null and empty both mean main, so new AsigService("") behaves like the no-argument
        // constructor.
        if (accessCode==null || accessCode.equals(""))
            accessCode="main";
        protocolParam=(ProtocolParam)ProtocolManager.getInstance().getProtocolArry().get(accessCode);
        if (protocolParam==null){
            MyLog.getInstance().log(AsigConstant.LOG_MAIN, "create AsigService("+accessCode+") fail!");
            return ;
        }
        try {
            proxy=(DbOptProxy)ProtocolManager.getInstance().getOperationClass(accessCode);
        } catch (Exception ex) {
            ex.printStackTrace();
            return ;
        }
    }
    
    public String executeXML(String xmlData){
        // A missing protocol is retried with main at call time; if main is still absent the
        // request goes to the ExecuteOther overload without an access code.
        if (protocolParam==null){
            protocolParam=(ProtocolParam)ProtocolManager.getInstance().getProtocolArry().get("main");
            if (protocolParam==null){
                MyLog.getInstance().log(AsigConstant.LOG_MAIN, "create AsigService fail!interface count is "+ProtocolManager.getInstance().getProtocolArry().size());
                return ExecuteOther.executeXML(xmlData);
            }
        }
        return ExecuteOther.executeXML(xmlData,protocolParam.getAccessCode());
    }
    
    public String call(String xmlData){
        try {
            // Any exception ends in an empty string after its stack trace is printed.
            return ProtocolManager.call(xmlData);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }
    
    public String executeSql(String sqlId, String sqlParamStr){
        if (proxy == null) {
            // Without a proxy the answer is plain text, not XML, and names the main configuration
            // directory.
            return "无法访问数据库,ASIG基本配置错误.(mainConfigDirectory="+ProtocolManager.getMainConfigDirectory()+")";
        }else{
            try {
                // The parameter string is converted to the array form inside the try, so a parse
                // failure lands in the same catch as a database failure.
                return proxy.executeSql(sqlId,
                        DbOptBase.toSqlParamFromString(sqlParamStr));
            } catch (Exception e) {
                try{
                    // The exception's toString, escaped, becomes the body of a GBK-declared
                    // SERVICE/EXCEPTION document; if even this fails the method falls through to
                    // an empty string.
                    StringBuffer res = new StringBuffer();
                    res.append("<?xml version=\"1.0\"  encoding=\"GBK\"?>");
                    res.append("\n");
                    res.append("<SERVICE>" + "<EXCEPTION>");
                    res.append(StringUtils.escapeForXML(e.toString()));
                    res.append("</EXCEPTION>" + "</SERVICE>");
                    e.printStackTrace();
                    return res.toString();
                } catch (Exception ex) {
                }
            }
        }
        return "";
    }
    
    /**
     * Same handling as executeSql, with pageSize and nowPage passed through unchanged.
     */
    public String executeSqlEx(String sqlId, String sqlParamStr,int pageSize,int nowPage){
        if (proxy == null) {
            return "无法访问数据库,ASIG基本配置错误(mainConfigDirectory="+ProtocolManager.getMainConfigDirectory()+")";
        }else{
            try {
                return proxy.executeSqlEx(sqlId,
                        DbOptBase.toSqlParamFromString(sqlParamStr),pageSize,nowPage);
            } catch (Exception e) {
                try{
                    StringBuffer res = new StringBuffer();
                    res.append("<?xml version=\"1.0\"  encoding=\"GBK\"?>");
                    res.append("\n");
                    res.append("<SERVICE>" + "<EXCEPTION>");
                    res.append(StringUtils.escapeForXML(e.toString()));
                    res.append("</EXCEPTION>" + "</SERVICE>");
                    e.printStackTrace();
                    return res.toString();
                } catch (Exception ex) {
                }
            }
        }
        return "";
    }
    
    /**
     * Runs raw SQL text through the proxy; errors follow the same XML EXCEPTION format as
     * executeSql.
     */
    public String executeQuery(String sqlStr){
        if (proxy == null) {
            return "无法访问数据库,ASIG基本配置错误(mainConfigDirectory="+ProtocolManager.getMainConfigDirectory()+")";
        }else{
            try {
                return proxy.executeQuery(sqlStr);
            } catch (Exception e) {
                try{
                    StringBuffer res = new StringBuffer();
                    res.append("<?xml version=\"1.0\"  encoding=\"GBK\"?>");
                    res.append("\n");
                    res.append("<SERVICE>" + "<EXCEPTION>");
                    res.append(StringUtils.escapeForXML(e.toString()));
                    res.append("</EXCEPTION>" + "</SERVICE>");
                    e.printStackTrace();
                    return res.toString();
                } catch (Exception ex) {
                }
            }
        }
        return "";
    }
    
    public String executeQueryEx(String sqlStr,int pageSize,int nowPage){
        if (proxy == null) {
            return "无法访问数据库,ASIG基本配置错误(mainConfigDirectory="+ProtocolManager.getMainConfigDirectory()+")";
        }else{
            try {
                return proxy.executeQueryEx(sqlStr,pageSize,nowPage);
            } catch (Exception e) {
                try{
                    StringBuffer res = new StringBuffer();
                    res.append("<?xml version=\"1.0\"  encoding=\"GBK\"?>");
                    res.append("\n");
                    res.append("<SERVICE>" + "<EXCEPTION>");
                    res.append(StringUtils.escapeForXML(e.toString()));
                    res.append("</EXCEPTION>" + "</SERVICE>");
                    e.printStackTrace();
                    return res.toString();
                } catch (Exception ex) {
                }
            }
        }
        return "";
    }
    
    /**
     * Same pattern as executeQueryEx but routed to the proxy's executeQueryOra.
     */
    public String executeQueryOra(String sqlStr,int pageSize,int nowPage){
        if (proxy == null) {
            return "无法访问数据库,ASIG基本配置错误(mainConfigDirectory="+ProtocolManager.getMainConfigDirectory()+")";
        }else{
            try {
                return proxy.executeQueryOra(sqlStr,pageSize,nowPage);
            } catch (Exception e) {
                try{
                    StringBuffer res = new StringBuffer();
                    res.append("<?xml version=\"1.0\"  encoding=\"GBK\"?>");
                    res.append("\n");
                    res.append("<SERVICE>" + "<EXCEPTION>");
                    res.append(StringUtils.escapeForXML(e.toString()));
                    res.append("</EXCEPTION>" + "</SERVICE>");
                    e.printStackTrace();
                    return res.toString();
                } catch (Exception ex) {
                }
            }
        }
        return "";
    }
    
    public String executeUpdate(String sqlStr){
        if (proxy == null) {
            return "无法访问数据库,ASIG基本配置错误(mainConfigDirectory="+ProtocolManager.getMainConfigDirectory()+")";
        }else{
            try {
                return proxy.executeUpdate(sqlStr);
            } catch (Exception e) {
                try{
                    StringBuffer res = new StringBuffer();
                    res.append("<?xml version=\"1.0\"  encoding=\"GBK\"?>");
                    res.append("\n");
                    res.append("<SERVICE>" + "<EXCEPTION>");
                    res.append(StringUtils.escapeForXML(e.toString()));
                    res.append("</EXCEPTION>" + "</SERVICE>");
                    e.printStackTrace();
                    return res.toString();
                } catch (Exception ex) {
                }
            }
        }
        return "";
    }
    
    public String executeProcedure(String sqlStr,String paramStr){
        if (proxy == null) {
            // Unlike the other methods, this no-proxy message omits the configuration directory.
            return "无法访问数据库,ASIG基本配置错误.";
        }else{
            try {
                return proxy.executeProcedure(sqlStr,DbOptBase.toSqlParamFromString(paramStr));
            } catch (Exception e) {
                try{
                    StringBuffer res = new StringBuffer();
                    res.append("<?xml version=\"1.0\"  encoding=\"GBK\"?>");
                    res.append("\n");
                    res.append("<SERVICE>" + "<EXCEPTION>");
                    res.append(StringUtils.escapeForXML(e.toString()));
                    res.append("</EXCEPTION>" + "</SERVICE>");
                    e.printStackTrace();
                    return res.toString();
                } catch (Exception ex) {
                }
            }
        }
        return "";
    }
    
    public String executeProcedureEx(String sqlStr,String paramStr,int pageSize,int nowPage){
        if (proxy == null) {
            return "无法访问数据库,ASIG基本配置错误(mainConfigDirectory="+ProtocolManager.getMainConfigDirectory()+")";
        }else{
            try {
                // Parses paramStr like executeProcedure and adds the paging arguments.
                return proxy.executeProcedureEx(sqlStr,DbOptBase.toSqlParamFromString(paramStr),pageSize,nowPage);
            } catch (Exception e) {
                try{
                    StringBuffer res = new StringBuffer();
                    res.append("<?xml version=\"1.0\"  encoding=\"GBK\"?>");
                    res.append("\n");
                    res.append("<SERVICE>" + "<EXCEPTION>");
                    res.append(StringUtils.escapeForXML(e.toString()));
                    res.append("</EXCEPTION>" + "</SERVICE>");
                    e.printStackTrace();
                    return res.toString();
                } catch (Exception ex) {
                }
            }
        }
        return "";
    }
    
}
