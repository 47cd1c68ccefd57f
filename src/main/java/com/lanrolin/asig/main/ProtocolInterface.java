/*
 * Routes one ASIG request XML by its accessCode. Entries of type toWebServiceAsig or toEjbAsig
 * forward the document, with accessCode and functionCode rewritten, to another ASIG and return its
 * reply unchanged. Other entries hand the parsed request map to a locally configured BaseOperation
 * and wrap the resulting map in a reply XML. call(String) parses the document, copies it into a
 * result map and passes that to call(Map), which fills returnCode, errorMessage, endTime and
 * count, and moves the results of unfinished calls to last* keys. When tracing is on, or a call is
 * left unfinished, openCallRecord stores a record through the "main" database proxy and puts its
 * callId into the map; updateCallRecord needs that callId, so the open must come first.
 */
package com.lanrolin.asig.main;

import com.lanrolin.asig.common.AsigConstant;
import com.lanrolin.asig.common.CommonFun;
import com.lanrolin.asig.common.MyLog;
import com.lanrolin.asig.common.TranslateHashMapXml;
import com.lanrolin.asig.common.XmlStrParser;
import com.lanrolin.asig.database.DbOptProxy;
import com.lanrolin.asig.ejb.Universal.AsigUniversalInterface;
import com.lanrolin.asig.ejb.Universal.AsigUniversalInterfaceHome;
import com.lanrolin.ccatsida.common.exception.ApplicationException;
import com.lanrolin.ccatsida.common.util.StringUtils;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

public class ProtocolInterface {


	/**
	 * Resolved from the accessCode of the first map passed to call(Map) and then reused for every
	 * later call on this instance, whatever accessCode those maps carry. Both call methods are
	 * synchronized, so setting this field and running the operation happen one at a time per
	 * instance.
	 */
	private BaseOperation operation = null;

	
	/** 以最简单方式调用ACCESSCODE接口。
	 * @param inXmlString 输入XML。
	 *    例<?xml version="1.0"  encoding="GBK"?>
	 *     <root>
	 *  	   <accessCode></accessCode>
	 *  	   <functionCode></functionCode>
	 *         ...
	 *     </root>
	 * @return 输出XML。
	 *    <?xml version="1.0"  encoding="GBK"?>
	 *            <root>
	 *  		      <returnCode>0</returnCode>
	 * 		          <resultDoc>...</resultDoc>
	 * 		          <errorMessage></errorMessage>
	 *            </root>
	 *    <errorMessage>仅在有错误信息时输出。
	 *    转发到其他ASIG（Web Service或EJB）时返回其结果或异常信息。
	 */
	public synchronized String call(String inXmlString){
		MyLog.getInstance().log(AsigConstant.LOG_FUN,"ProtocolInterface.call("+inXmlString+"):begin...");
		int callResult = 0;
		StringBuffer error = new StringBuffer();
		HashMap inHashMap = TranslateHashMapXml.toHashMapFromAsigInXml(inXmlString,error);
		// A non-empty error buffer becomes callResult through CommonFun.toInt, falling back to
		// R_INVALIDXMLDOC when the text is not a number.
		if(!error.toString().equals(""))callResult = CommonFun.toInt(error,AsigConstant.R_INVALIDXMLDOC);
		HashMap hm = new HashMap();
		String callId = "";
		String accessCode = null;
		ProtocolParam pp = null;

		boolean openTrace = false;
		String functionCode = null;
		if(inHashMap != null){
			// Both values are cast to StringBuffer, the type the parsed map holds element text in;
			// the protocol table is keyed by the accessCode text.
			accessCode = ((StringBuffer)inHashMap.get("accessCode")).toString();
			functionCode = ((StringBuffer)inHashMap.get("functionCode")).toString();
			pp = (ProtocolParam)ProtocolManager.getInstance().getProtocolArry().get(accessCode);
		}
		// An unknown accessCode keeps any earlier XML error code instead of overwriting it.
		// Forwarding protocols return the remote reply, or the exception text, as is, so no local
		// record or reply envelope is built for them.
		if(pp == null){
			if(callResult == 0)callResult = AsigConstant.R_INVALIDACCESSCODE;
		}else if(pp.getProtocolType().equals("toWebServiceAsig")){
			String rtn = null;
			try{
				rtn = callWebService(inXmlString,accessCode,functionCode);
			}catch(ApplicationException e){
				rtn = e.toString();
			}
			MyLog.getInstance().log(AsigConstant.LOG_FUN,"ProtocolInterface.call() return ["+rtn+"].(inXmlString="+inXmlString+")");
			return rtn;
		}else if(pp.getProtocolType().equals("toEjbAsig")){
			String rtn = null;
			try{
				rtn = callEjb(inXmlString,accessCode,functionCode);
			}catch(ApplicationException e){
				rtn = e.toString();
			}
			MyLog.getInstance().log(AsigConstant.LOG_FUN,"ProtocolInterface.call() return ["+rtn+"].(inXmlString="+inXmlString+")");
			return rtn;
		}else{
			openTrace = pp.isOpenTrace();
		}
		
		
		// The record is opened before the copy into hm, so the callId that openCallRecord writes
		// into inHashMap is carried into hm by putAll.
		if(openTrace){
			openCallRecord(inHashMap,pp);
			if(inHashMap.get("callId")!=null)callId = (String)inHashMap.get("callId");
		}

		// call(Map) works on a copy, so the parsed request map keeps its original keys while hm
		// collects returnCode, resultDoc and the other results.
		if( inHashMap != null && pp != null) {
			hm.putAll(inHashMap);
			callResult = call(hm);
		}
		
		// Untraced calls are still recorded when the result is an intermediate code, strictly
		// between R_MINMIDERROR and 0, meaning the call has not finished. In that case the record
		// is opened only now, and its callId is copied into hm so updateCallRecord can find it.
		if(openTrace || (callResult < 0 && callResult > AsigConstant.R_MINMIDERROR)){
			if(callId.equals("")){
				openCallRecord(inHashMap,pp);
				if(inHashMap.get("callId")!=null)hm.put("callId",inHashMap.get("callId"));
			}
			updateCallRecord(hm);
		}
		
		// For an unfinished call, call(Map) has moved returnCode and errorMessage to the last*
		// keys, so an empty rtnCode falls back to those. When neither exists, as with a bad
		// document or an unknown accessCode, callResult itself is returned.
		String rtnCode = CommonFun.toString((Integer)hm.get("returnCode"));
		String errMsg = null;
		if(rtnCode.equals("")){
			rtnCode = CommonFun.toString((Integer)hm.get("lastReturnCode"));
			errMsg = CommonFun.toString((StringBuffer)hm.get("lastErrorMessage"));
		}else{
			errMsg = CommonFun.toString((StringBuffer)hm.get("errorMessage"));
		}
		if(rtnCode.equals(""))rtnCode = CommonFun.toString(callResult);
		if(callResult < 0 && errMsg.equals(""))errMsg = AsigConstant.getErrorDec(callResult);
		
		// The reply is built by hand as GBK-declared XML. returnCode and errorMessage are escaped,
		// and errorMessage is left out entirely when it is empty.
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\"  encoding=\"GBK\"?>");
		sb.append("\r\n<root>");
		sb.append("\r\n\t<returnCode>");
		sb.append(StringUtils.escapeForXML(rtnCode));
		sb.append("</returnCode>");
		sb.append("\r\n\t<resultDoc>");
		sb.append(TranslateHashMapXml.getSubDocFromStringBufferHashMap((HashMap)hm.get("resultDoc")));
		sb.append("\r\n\t</resultDoc>");		
		if(!errMsg.equals("")){
			sb.append("\r\n\t<errorMessage>");
			sb.append(StringUtils.escapeForXML(errMsg));
			sb.append("</errorMessage>");
		}
		sb.append("\r\n</root>");
		MyLog.getInstance().log(AsigConstant.LOG_FUN,"ProtocolInterface.call() return ["+sb.toString()+"].(inXmlString="+inXmlString+")");
		return sb.toString();
	}
	
	/**
	 * Runs the configured BaseOperation on the map and normalises the result keys: returnCode,
	 * errorMessage, endTime, count and, for unfinished calls, lastReturnCode, lastErrorMessage and
	 * lastReturnTime. It returns the operation's code, or R_ERRORPARAMETER, R_INVALIDACCESSCODE or
	 * R_OPERATIONFAIL.
	 */
	public synchronized int  call(Map hm){
		// With a null map, the error keys go into a fresh local map that the caller never sees;
		// only the returned code reports the problem.
		if(hm == null){
			hm = new HashMap();
			hm.put("returnCode",new Integer(AsigConstant.R_ERRORPARAMETER));
			StringBuffer sb = new StringBuffer();
			sb.append(AsigConstant.getErrorDec(AsigConstant.R_ERRORPARAMETER));
			hm.put("errorMessage",sb);
			hm.put("endTime",new Date());
			return AsigConstant.R_ERRORPARAMETER;
		}
		if(operation == null){
			String accessCode = CommonFun.toString((StringBuffer)hm.get("accessCode"));
			operation = ProtocolManager.getInstance().getOperationClass(accessCode);
			if(operation==null){
				MyLog.getInstance().log(AsigConstant.LOG_FUN,"ProtocolInterface.call():init("+accessCode+") failed.");
			}
		}
		if(operation == null){
			hm.put("returnCode",new Integer(AsigConstant.R_INVALIDACCESSCODE));
			StringBuffer sb = new StringBuffer();
			sb.append(AsigConstant.getErrorDec(AsigConstant.R_INVALIDACCESSCODE));
			hm.put("errorMessage",sb);
			hm.put("endTime",new Date());
			return AsigConstant.R_INVALIDACCESSCODE;
		}
		int rtn = 0;
		// Any exception from the operation becomes R_OPERATIONFAIL, with the exception text and
		// the standard description joined by a semicolon as the message.
		try{
			rtn = operation.call(hm);
		}catch(Exception e){
			rtn = AsigConstant.R_OPERATIONFAIL;
			hm.put("returnCode",new Integer(AsigConstant.R_OPERATIONFAIL));
			StringBuffer sb = new StringBuffer();
			sb.append(e.toString());
			sb.append(";");
			sb.append(AsigConstant.getErrorDec(AsigConstant.R_OPERATIONFAIL));
			hm.put("errorMessage",sb);
			e.printStackTrace();
		}
		// An operation may set returnCode itself. Its value then wins over the returned rtn, which
		// only fills the key when it is absent.
		if(hm.get("returnCode")==null)hm.put("returnCode",new Integer(rtn));
		if(rtn <= AsigConstant.R_MINMIDERROR && hm.get("errorMessage")==null){
			StringBuffer sb = new StringBuffer();
			sb.append(AsigConstant.getErrorDec(rtn));
			hm.put("errorMessage",sb);
		}
		// endTime marks a finished call. Codes of 0 or more and codes at or below R_MINMIDERROR
		// are final, while a negative code above R_MINMIDERROR leaves endTime unset so the call
		// stays open. An endTime set by the operation is kept.
		if(hm.get("endTime") == null){
			int rc = CommonFun.toInt((Integer)hm.get("returnCode"),0);
			if(rc >= 0 || rc <= AsigConstant.R_MINMIDERROR)hm.put("endTime",new Date());
		}
		// count records how many times this map has been through call(Map). A missing count starts
		// at 0, so the first pass stores 1 and a second pass with the same map stores 2.
		int c = CommonFun.toInt((Integer)hm.get("count"),0);
		hm.put("count",new Integer(c+1));
		// 未结束的调用：当前结果移入last*，等待再次调用
		if(hm.get("endTime") == null){
			hm.put("lastReturnCode",hm.get("returnCode"));
			hm.put("lastErrorMessage",hm.get("errorMessage"));
			hm.put("lastReturnTime",new Date());
			hm.remove("returnCode");
			hm.remove("errorMessage");
		}
		return rtn;
	}
	
	/*
	 * 记录接口的调用，简化版（只记录调用日志和调用参数）。
	 * 记录时使用调用XML中的accessCode，而非原接口注册的accessCode。
	 * callId写入hm的"callId"。
	 * @return 解析存储过程返回XML的结果，无主数据库时返回-103。
	 */
	private static int openCallRecord(HashMap hm,ProtocolParam pp){
		// The database proxy is the operation registered under the accessCode "main"; a lookup
		// failure is only printed, leaving dop null.
		DbOptProxy dop = null;
		try{
			dop = (DbOptProxy)ProtocolManager.getInstance().getOperationClass("main");
		}catch(Exception e){
			e.printStackTrace();
		}
		
		if(dop == null) return AsigConstant.R_ERRORBASECONFIG;
		
		// Each row holds a name, a java.sql.Types code, a flag and a value. The flag is 1 on the
		// o_ output rows, which carry default values, and 0 on the i_ input rows.
		String params[][] = new String[7][4];
		params[0][0] = "o_RetVal";
		params[0][1] = (new Integer(java.sql.Types.VARCHAR)).toString();
		params[0][2] = (new Integer(1)).toString();
		params[0][3] = "-1";
		
		params[1][0] = "o_vCALLID";
		params[1][1] = (new Integer(java.sql.Types.VARCHAR)).toString();
		params[1][2] = (new Integer(1)).toString();
		params[1][3] = "";
		
		params[2][0] = "i_vACCESSCODE";
		params[2][1] = (new Integer(java.sql.Types.VARCHAR)).toString();
		params[2][2] = (new Integer(0)).toString();
		// accessCode and functionCode are cast and read without null checks, so hm must hold both
		// keys from a parsed request.
		params[2][3] = ((StringBuffer)hm.get("accessCode")).toString();
		
		
		params[3][0] = "i_vACCESSNAME";
		params[3][1] = (new Integer(java.sql.Types.VARCHAR)).toString();
		params[3][2] = (new Integer(0)).toString();
		params[3][3] = pp.getDescription();
		
		params[4][0] = "i_vFUNCTIONCODE";
		params[4][1] = (new Integer(java.sql.Types.VARCHAR)).toString();
		params[4][2] = (new Integer(0)).toString();
		params[4][3] = ((StringBuffer)hm.get("functionCode")).toString();

		params[5][0] = "i_vPARAMDOC";
		params[5][1] = (new Integer(java.sql.Types.VARCHAR)).toString();
		params[5][2] = (new Integer(0)).toString();
		params[5][3] = TranslateHashMapXml.getSubDocFromStringBufferHashMap((HashMap)hm.get("paramDoc"));
		
		params[6][0] = "i_BEGINTIME";
		params[6][1] = (new Integer(java.sql.Types.DATE)).toString();
		params[6][2] = (new Integer(0)).toString();
		// The begin time keeps milliseconds, while updateCallRecord formats its times to whole
		// seconds.
		params[6][3] = CommonFun.toString((Date)hm.get("beginTime"),"yyyy-MM-dd HH:mm:ss.SSS");

		
		String rsXmlStr = dop.executeSql(Integer.toString(AsigConstant.SQL_writeCallRecord), params);			
		int rt = -1;
		String retVal = "";
		String callId = "";
		XmlStrParser parser = new XmlStrParser();
		// rt is the parser's result for the returned document and is what the method returns; the
		// stored procedure's own o_RetVal only decides whether the callId is kept.
		rt = parser.openFromString(rsXmlStr);
		
		parser.getNodeList("SERVICE\\OUTPUT");
        for (int i = 0; i < parser.getTotalNode(); i++){
                parser.getElement(i);
                if (parser.getKey("NAME").equalsIgnoreCase("o_RetVal"))
                        retVal = parser.getKey("VALUE");
                else if (parser.getKey("NAME").equalsIgnoreCase("o_vCALLID")){
                	callId = parser.getKey("VALUE");
                }
        }
        // A missing or non-numeric o_RetVal counts as -1, so any failure leaves an empty callId in
        // hm.
        if(CommonFun.toInt(retVal,-1)<0)callId = "";
		hm.put("callId",callId);
        
		MyLog.getInstance().log(AsigConstant.LOG_DEBUG,"execSql(70001) return ["+rsXmlStr+"]");			
		
		return rt;
	}
	
	/**
	 * Writes the state of a traced call to the record named by hm's callId: current and last
	 * return codes, messages and times, the call count, resultDoc and endTime. It returns -1 when
	 * the "main" proxy is unavailable and 0 once the statement has run, whatever o_RetVal says.
	 */
	public static synchronized int updateCallRecord(HashMap hm){
		DbOptProxy dop = null;
		try{
			dop = (DbOptProxy)ProtocolManager.getInstance().getOperationClass("main");
		}catch(Exception e){
			e.printStackTrace();
		}
		
		if(dop == null)return -1;
		
		String params[][] = new String[11][4];
		params[0][0] = "o_RetVal";
		params[0][1] = (new Integer(java.sql.Types.VARCHAR)).toString();
		params[0][2] = (new Integer(1)).toString();
		params[0][3] = "-1";
		
		params[1][0] = "i_vCALLID";
		params[1][1] = (new Integer(java.sql.Types.VARCHAR)).toString();
		params[1][2] = (new Integer(0)).toString();
		params[1][3] = (String)hm.get("callId");
		
		params[2][0] = "i_lastReturnCode";
		params[2][1] = (new Integer(java.sql.Types.NUMERIC)).toString();
		params[2][2] = (new Integer(0)).toString();
		params[2][3] = CommonFun.toString((Integer)hm.get("lastReturnCode"));
		
		params[3][0] = "i_vLastErrorMessage";
		params[3][1] = (new Integer(java.sql.Types.VARCHAR)).toString();
		params[3][2] = (new Integer(0)).toString();
		params[3][3] = CommonFun.toString((StringBuffer)hm.get("lastErrorMessage"));
		
		params[4][0] = "i_lastReturnTime";
		params[4][1] = (new Integer(java.sql.Types.DATE)).toString();
		params[4][2] = (new Integer(0)).toString();
		params[4][3] = CommonFun.toString((Date)hm.get("lastReturnTime"),"yyyy-MM-dd HH:mm:ss");
		
		params[5][0] = "i_count";
		params[5][1] = (new Integer(java.sql.Types.NUMERIC)).toString();
		params[5][2] = (new Integer(0)).toString();
		params[5][3] = CommonFun.toString((Integer)hm.get("count"));

		params[6][0] = "i_nextReCallTime";
		params[6][1] = (new Integer(java.sql.Types.DATE)).toString();
		params[6][2] = (new Integer(0)).toString();
		params[6][3] = CommonFun.toString((Date)hm.get("nextReCallTime"),"yyyy-MM-dd HH:mm:ss");
		
		params[7][0] = "i_returnCode";
		params[7][1] = (new Integer(java.sql.Types.NUMERIC)).toString();
		params[7][2] = (new Integer(0)).toString();
		params[7][3] = CommonFun.toString((Integer)hm.get("returnCode"));
		
		params[8][0] = "i_resultDoc";
		params[8][1] = (new Integer(java.sql.Types.VARCHAR)).toString();
		params[8][2] = (new Integer(0)).toString();
		// A resultDoc that cannot be turned back into XML is stored as empty, so the rest of the
		// record is still written.
		try{
			params[8][3] = TranslateHashMapXml.getSubDocFromStringBufferHashMap((HashMap)hm.get("resultDoc"));
		}catch(RuntimeException e){
			params[8][3] = "";
			e.printStackTrace();
		}
		
		params[9][0] = "i_vErrorMessage";
		params[9][1] = (new Integer(java.sql.Types.VARCHAR)).toString();
		params[9][2] = (new Integer(0)).toString();
		params[9][3] = CommonFun.toString((StringBuffer)hm.get("errorMessage"));
		
		params[10][0] = "i_endTime";
		params[10][1] = (new Integer(java.sql.Types.DATE)).toString();
		params[10][2] = (new Integer(0)).toString();
		params[10][3] = CommonFun.toString((Date)hm.get("endTime"),"yyyy-MM-dd HH:mm:ss");
		
		
		String rsXmlStr = dop.executeSql(Integer.toString(AsigConstant.SQL_updateCallRecord), params);			
		XmlStrParser parser = new XmlStrParser();
		parser.openFromString(rsXmlStr);
		
		parser.getNodeList("SERVICE\\OUTPUT");
        // The output rows are walked, but no value from them is kept; the log line below carries
        // the raw reply.
        for (int i = 0; i < parser.getTotalNode(); i++){
                parser.getElement(i);
                parser.getKey("NAME").equalsIgnoreCase("o_RetVal");
        }
		MyLog.getInstance().log(AsigConstant.LOG_DEBUG,"execSql(70002) return ["+rsXmlStr+"]");			
		
		return 0;
	}

	/**
	 * Forwards the request to another ASIG over Web Service. It looks up the target in the
	 * root\toWebserviceAsig\baseConfig entries by accessCode and rewrites the codes in the
	 * document before sending.
	 */
	private static String callWebService(String inXmlString,String accessCode,String functionCode) throws ApplicationException{
		XmlStrParser xsp = new XmlStrParser();
		xsp.openFromString(inXmlString);
		String accessCodeOld = xsp.getNodeValue("root\\accessCode");
		// When the request has no accessCode element, one is inserted right after a literal <root>
		// tag, so the forwarded document still carries one.
		if(xsp.getTotalNode() <= 0){
			inXmlString = StringUtils.replace(inXmlString,"<root>","<root><accessCode></accessCode>");
		}
		String functionCodeOld = xsp.getNodeValue("root\\functionCode");
		
		if(ProtocolManager.getInstance().getCfgDocument()==null){
			MyLog.getInstance().log(AsigConstant.LOG_MAIN,"ProtocolInterface callSoap fail!");
			throw new ApplicationException("通过Web Service访问ASIG时读配置出错");
		}
		
		
		XmlStrParser cfgParser = new XmlStrParser();
		cfgParser.openFromDocument(ProtocolManager.getInstance().getCfgDocument());
		cfgParser.getNodeList("root\\toWebserviceAsig\\baseConfig");
		
		if(cfgParser.getTotalNode()<=0){
			throw new ApplicationException("通过Web Service访问ASIG时读配置出错");
		}
		
		cfgParser.getElement(0);
		String code,url ="",newCode ="",principal,credentials;
		url = "";
		newCode = "";
		principal = "";
		credentials = "";
		
		// The first entry whose code equals accessCode supplies url, principal, credentials and
		// newCode. newCode must be non-empty and must differ from code, ignoring case. An empty
		// url after the loop means either that no entry matched or that the match had no url.
		for (int i = 0; i < cfgParser.getTotalNode(); i++){
			cfgParser.getElement(i);
			code = cfgParser.getKey("code");
			if(code.equals(accessCode)){
				url = cfgParser.getKey("url");
				principal = cfgParser.getKey("principal");
				credentials = cfgParser.getKey("credentials");
				newCode = cfgParser.getKey("newCode");
				if(newCode.equalsIgnoreCase(code) || newCode.equalsIgnoreCase("")){
					throw new ApplicationException("通过Web Service访问ASIG时读配置出错:newCode ="+newCode);
				}
				break;
			}
		}
		if (url.equals("") ){
			throw new ApplicationException("通过Web Service访问ASIG时读配置出错");
		}
		
		AsigServiceClient  asc = new AsigServiceClient(url,principal,credentials);
		String resultXml = null;
		String newXml = null;
		try{
			// The rewrite is a plain text replace: with accessCode A1 and newCode B1,
			// <accessCode>A1</accessCode> becomes
			// <accessCodeOld>A1</accessCodeOld><accessCode>B1</accessCode>. It matches only an
			// element written exactly that way. functionCode is wrapped the same way, using the
			// value passed in.
			newXml = StringUtils.replace(inXmlString,"<accessCode>"+accessCodeOld+"</accessCode>","<accessCodeOld>"+accessCodeOld+"</accessCodeOld><accessCode>"+newCode+"</accessCode>");
			newXml = StringUtils.replace(newXml,"<functionCode>"+functionCodeOld+"</functionCode>","<functionCodeOld>"+functionCodeOld+"</functionCodeOld><functionCode>"+functionCode+"</functionCode>");
			resultXml = asc.call(newXml);
		}catch (Exception e){
			throw new ApplicationException("通过Web Service访问ASIG时call出错:"+e.toString());
		}
		return resultXml;
	}
	
	/**
	 * Forwards the request to another ASIG through a remote EJB. It takes JNDI settings from the
	 * matching root\toEjbAsig\baseConfig entry and rewrites accessCode and functionCode the same
	 * way as callWebService.
	 */
	private static String callEjb(String inXmlString,String accessCode,String functionCode) throws ApplicationException{
		XmlStrParser xsp = new XmlStrParser();
		xsp.openFromString(inXmlString);
		String accessCodeOld = xsp.getNodeValue("root\\accessCode");
		if(xsp.getTotalNode() <= 0){
			inXmlString = StringUtils.replace(inXmlString,"<root>","<root><accessCode>"+accessCodeOld+"</accessCode>");
		}
		String functionCodeOld = xsp.getNodeValue("root\\functionCode");
		
		XmlStrParser cfgParser = new XmlStrParser();
		
		if(ProtocolManager.getInstance().getCfgDocument() == null){
			MyLog.getInstance().log(AsigConstant.LOG_MAIN,"ProtocolInterface callEjb fail!");
			throw new ApplicationException("通过Web Service访问ASIG时读配置出错");
		}
		
		cfgParser.openFromDocument(ProtocolManager.getInstance().getCfgDocument());

		
		cfgParser.getNodeList("root\\toEjbAsig\\baseConfig");
		
		if(cfgParser.getTotalNode()<=0){
			throw new ApplicationException("通过Web Service访问ASIG时读配置出错");
		}
		
		cfgParser.getElement(0);
		Properties props = null;
		
		String code = null;
		String newCode = "";
		// A match fills the JNDI factory, package prefixes, provider url, principal and
		// credentials from that entry's attributes. props stays null when no entry matches, and
		// that case is rejected after the loop.
		for (int i = 0; i < cfgParser.getTotalNode(); i++){
			cfgParser.getElement(i);
			code = cfgParser.getKey("code");
			if(code.equals(accessCode)){
				newCode = cfgParser.getKey("newCode");
				if(newCode.equalsIgnoreCase(code) || newCode.equalsIgnoreCase("")){
					throw new ApplicationException("通过Web Service访问ASIG时读配置出错:newCode ="+newCode);
				}
				
				props = new Properties();
	
				props.put(
						InitialContext.INITIAL_CONTEXT_FACTORY,
						cfgParser.getKey("factory")
					);
	
				props.put(
						InitialContext.URL_PKG_PREFIXES,
						cfgParser.getKey("prefixes")
					);
				
				props.put(
					InitialContext.PROVIDER_URL,
					cfgParser.getKey("url")
				);
	
				props.put(
						InitialContext.SECURITY_PRINCIPAL,
						cfgParser.getKey("principal")
					);
	
				props.put(
						InitialContext.SECURITY_CREDENTIALS,
						cfgParser.getKey("credentials")
					);
	
				
				break;
			}
		}
		if(props == null)throw new ApplicationException("通过Web Service访问ASIG时读配置出错");
		
		InitialContext ctx = null;
		try{
			ctx = new InitialContext(props);
		}catch(NamingException e){
			e.printStackTrace();
			MyLog.getInstance().log(AsigConstant.LOG_DEBUG,e,"访问JNDI出错！");
			throw new ApplicationException("通过EJB访问ASIG时InitialContext出错:"+e.toString());
		}
		
		AsigUniversalInterfaceHome obj = null;
		try{
			// The home is found under a fixed JNDI name and narrowed for RMI-IIOP. The context is
			// closed once the lookup is done, whether or not it succeeded, since only the home is
			// used afterwards.
			obj = (AsigUniversalInterfaceHome) PortableRemoteObject.narrow(ctx.lookup("ejb/com/lanrolin/asig/ejb/Universal/AsigUniversalInterfaceHome"),AsigUniversalInterfaceHome.class);
		}catch(Exception e){
			throw new ApplicationException("通过EJB访问ASIG时lookup出错:"+e.toString());
		}finally{
			try { ctx.close(); } catch (NamingException e) {}
		}

		AsigUniversalInterface opt = null;
		try{
			opt = obj.create();
		}catch(Exception e){
			throw new ApplicationException("通过EJB访问ASIG时create出错:"+e.toString());
		}
		
		if(opt==null)throw new ApplicationException("通过EJB访问ASIG时create出错:opt == null");
		

		String resultXml = null;
		String newXml = null;
		// Only a RemoteException from the remote call is wrapped as ApplicationException; runtime
		// exceptions pass out of call(String) unwrapped.
		try{
			newXml = StringUtils.replace(inXmlString,"<accessCode>"+accessCodeOld+"</accessCode>","<accessCodeOld>"+accessCodeOld+"</accessCodeOld><accessCode>"+newCode+"</accessCode>");
			newXml = StringUtils.replace(newXml,"<functionCode>"+functionCodeOld+"</functionCode>","<functionCodeOld>"+functionCodeOld+"</functionCodeOld><functionCode>"+functionCode+"</functionCode>");
			resultXml = opt.call(newXml);
		}catch (RemoteException e){
			throw new ApplicationException("通过EJB访问ASIG时call出错:"+e.toString());
		}
		return resultXml;
	}
}
