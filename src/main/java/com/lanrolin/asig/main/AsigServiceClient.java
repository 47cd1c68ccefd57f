/*
 * Calls the AsigService operations remotely as a SOAP client built on WebServiceClient2. The
 * constructor initiates the client from a WSDL location and credentials. Each method then invokes
 * the remote operation of the same name through the helper matching its argument shape: one
 * string, two strings, or strings plus two ints.
 */
package com.lanrolin.asig.main;

import com.lanrolin.asig.soap.WebServiceClient2;

public class AsigServiceClient extends WebServiceClient2 {

    public AsigServiceClient(String wsdlFile, String username, String password) {
        initiate(wsdlFile, username, password);
    }
    
    public String executeXML(String xmlParam){
        return callFunFor1StringParam("executeXML", xmlParam);
    }
    
    public String call(String xmlParam){
        return callFunFor1StringParam("call", xmlParam);
    }
    
    /**
     * protocolId is sent as the first string, matching the sqlId parameter of
     * AsigService.executeSql.
     */
    public String executeSql(String protocolId,String paramStr){
        return callFunFor2StringParam("executeSql", protocolId,paramStr);
    }
    
    public String executeSqlEx(String protocolId, String param, int pageSize, int nowPage){
        return callFunFor2String2IntParam("executeSqlEx",protocolId,param,pageSize,nowPage);
    }
    
    public String executeQuery(String sql){
        return callFunFor1StringParam("executeQuery", sql);
    }
    
    public String executeQueryEx(String sql, int pageSize, int nowPage){
        return callFunFor1String2IntParam("executeQueryEx",sql,pageSize,nowPage);
    }
    
    public String executeQueryOra(String sql, int pageSize, int nowPage){
        return callFunFor1String2IntParam("executeQueryOra",sql,pageSize,nowPage);
    }
    
    public String executeUpdate(String sql){
        return callFunFor1StringParam("executeUpdate",sql);
    }
    
    public String executeProcedure(String protocolId,String param){
        return callFunFor2StringParam("executeProcedure",protocolId,param);
    }
    
    public String executeProcedureEx(String protocolId,String param,int pageSize,int nowPage){
        return callFunFor2String2IntParam("executeProcedureEx",protocolId,param,pageSize,nowPage);
    }
    
    /**
     * test
     */
    public static void main(String[] args) {
        // Uses the first command-line argument as the WSDL location, otherwise a built-in default.
        String url = args.length > 0 ? args[0] : "http://203.0.113.10:9081/ccatsida/services/AsigService?wsdl";
        AsigServiceClient client = new AsigServiceClient(url,"","");
        // Sends a short test string to the call operation and prints the reply.
        System.out.println(client.call("ll"));
    }

}
