/*
 * On each timer tick, runs a stored database definition that returns a record due for recall as
 * named output parameters in XML. It copies those outputs into a message map, then passes the map
 * to ProtocolInterface.call and afterwards to ProtocolInterface.updateCallRecord.
 * fetchRecallRecord fills the map, and onTimer continues only when its result is not negative, so
 * a failed lookup or a non-zero o_RetVal skips the call for that tick.
 */
package com.lanrolin.asig.main;

import com.lanrolin.asig.common.AsigConstant;
import com.lanrolin.asig.common.CommonFun;
import com.lanrolin.asig.common.TranslateHashMapXml;
import com.lanrolin.asig.common.XmlStrParser;
import com.lanrolin.asig.database.DbOptProxy;
import com.lanrolin.asig.timer.IOnTimer;
import com.lanrolin.asig.timer.TimerOptProxy;
import com.lanrolin.ccatsida.common.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class AutoReCall extends TimerOptProxy implements IOnTimer {

	public AutoReCall() {
		super();
	}

	/**
	 * Timer entry point: ignores pTimer and the result of onTimer, and returns a new empty map
	 * every time.
	 */
	public Map OnTimer(Map pTimer) {
		onTimer();
		return new HashMap();
	}

	/**
	 * Returns 0 whatever happens; updateCallRecord runs after call, so it receives msg as call
	 * left it.
	 */
	public int onTimer() {
		HashMap msg = new HashMap();
		int iRetCode = fetchRecallRecord(msg);
		if (iRetCode >= 0) {
			ProtocolInterface pi = new ProtocolInterface();
			pi.call(msg);
			// 保存中间数据
			ProtocolInterface.updateCallRecord(msg);
		}
		return 0;
	}

	/**
	 * Returns -1 when o_RetVal is missing or not "0", R_ERRORBASECONFIG when no proxy is obtained,
	 * and otherwise the code from openFromString; msg is filled only on that last path.
	 */
	private int fetchRecallRecord(HashMap msg) {
		int iRet = 0;
		// 1.1 get db connection for executing sql
		DbOptProxy dbProxy = null;
		// Any exception from the lookup, including a failed cast, is printed and leaves dbProxy
		// null, which leads to the else branch.
		try {
			dbProxy = (DbOptProxy)
					ProtocolManager.getInstance().getOperationClass("main");
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if ( dbProxy != null ) {
			// 1.2 execute dbdef
			String[][] inPara = new String[10][4];
			inPara[0][0] = "o_RetVal"; // name
			inPara[0][1] = new Integer(java.sql.Types.VARCHAR).toString(); //type
			inPara[0][2] = new Integer(1).toString(); // in out flag ;

			inPara[0][3] = "-1"; // value for return
			inPara[1][0] = "o_vCALLID"; // name
			inPara[1][1] = new Integer(java.sql.Types.VARCHAR).toString(); //type
			inPara[1][2] = new Integer(1).toString(); // in out flag ;
			inPara[1][3] = ""; // value for return
			inPara[2][0] = "o_vACCESSCODE"; // name
			inPara[2][1] = new Integer(java.sql.Types.VARCHAR).toString(); //type
			inPara[2][2] = new Integer(1).toString(); // in out flag ;
			inPara[2][3] = ""; // value for return
			inPara[3][0] = "o_vFUNCTIONCODE"; // name
			inPara[3][1] = new Integer(java.sql.Types.VARCHAR).toString(); //type
			inPara[3][2] = new Integer(1).toString(); // in out flag ;
			inPara[3][3] = ""; // value for return
			inPara[4][0] = "o_vPARAMDOC"; // name
			inPara[4][1] = new Integer(java.sql.Types.VARCHAR).toString(); //type
			inPara[4][2] = new Integer(1).toString(); // in out flag ;
			inPara[4][3] = ""; // value for return
			inPara[5][0] = "o_lastReturnCode"; // name
			inPara[5][1] = new Integer(java.sql.Types.NUMERIC).toString(); //type
			inPara[5][2] = new Integer(1).toString(); // in out flag ;
			inPara[5][3] = "0"; // value for return
			inPara[6][0] = "o_vLastErrorMessage"; // name
			inPara[6][1] = new Integer(java.sql.Types.VARCHAR).toString(); //type
			inPara[6][2] = new Integer(1).toString(); // in out flag ;
			inPara[6][3] = ""; // value for return
			inPara[7][0] = "o_lastReturnTime"; // name
			inPara[7][1] = new Integer(java.sql.Types.DATE).toString(); //type
			inPara[7][2] = new Integer(1).toString(); // in out flag ;
			inPara[7][3] = ""; // value for return
			inPara[8][0] = "o_nextReCallTime"; // name
			// type
			inPara[8][1] = new Integer(java.sql.Types.DATE).toString();
			inPara[8][2] = new Integer(1).toString(); // in out flag ;
			inPara[8][3] = ""; // value for return
			inPara[9][0] = "o_count"; // name
			inPara[9][1] = new Integer(java.sql.Types.NUMERIC).toString(); //type
			inPara[9][2] = new Integer(1).toString(); // in out flag ;
			inPara[9][3] = "0"; // value for return
			String strInXml = dbProxy.executeSql(Integer.toString(AsigConstant.SQL_getReCallRecord), inPara);
			log(AsigConstant.LOG_DEBUG, "execSql(70003) return [" + strInXml + "]");
			// get return value
			String strRetVal = "";
			XmlStrParser xp = new XmlStrParser();
			iRet = xp.openFromString(strInXml);
			xp.getNodeList("SERVICE\\OUTPUT");
			int iTotalNode = xp.getTotalNode();
			// The first pass only finds o_RetVal; if no node carries it, strRetVal stays "" and
			// the method returns -1.
			for (int i = 0; i < iTotalNode; i++) {
				xp.getElement(i);
				if (xp.getKey("NAME").equalsIgnoreCase("o_RetVal")) {
					strRetVal = xp.getKey("VALUE");
					break;
				}
			}
			// Example: o_RetVal "1" or absent returns -1 with msg still empty, so onTimer does not
			// call ProtocolInterface.
			if (!strRetVal.equals("0"))
				return -1;
			// Names are matched case-insensitively; accessCode, functionCode and lastErrorMessage
			// become StringBuffers, callId stays a String, and lastReturnCode and count become
			// Integers, falling back to -1 and 0 when the text does not parse.
			for (int i = 0; i < iTotalNode; i++) {
				xp.getElement(i);
				if (xp.getKey("NAME").equalsIgnoreCase("o_vCALLID")) {
					msg.put("callId", xp.getKey("VALUE"));
				}
				if (xp.getKey("NAME").equalsIgnoreCase("o_vACCESSCODE")) {
					msg.put("accessCode", new StringBuffer(xp.getKey("VALUE")));
				}
				if (xp.getKey("NAME").equalsIgnoreCase("o_vFUNCTIONCODE")) {
					msg.put("functionCode",
							new StringBuffer(xp.getKey("VALUE")));
				}
				if (xp.getKey("NAME").equalsIgnoreCase("o_vPARAMDOC")) {
					// The raw value is wrapped in a GBK-declared root/paramDoc document before
					// translation, because BaseOperation.call reads paramDoc as a HashMap; for
					// example "<a>1</a>" is translated from "<?xml
					// ...?><root><paramDoc><a>1</a></paramDoc></root>".
					msg.put("paramDoc", TranslateHashMapXml
							.toHashMapParamDocFromXml("<?xml version=\"1.0\"  encoding=\"GBK\"?><root><paramDoc>"
									+ xp.getKey("VALUE")
									+ "</paramDoc></root>"));
				}
				if (xp.getKey("NAME").equalsIgnoreCase("o_lastReturnCode")) {
					msg.put("lastReturnCode", new Integer(CommonFun.toInt(xp
							.getKey("VALUE"), -1)));
				}
				if (xp.getKey("NAME").equalsIgnoreCase(
						"o_vLastErrorMessage")) {
					msg.put("lastErrorMessage", new StringBuffer(
							xp.getKey("VALUE")));
				}
				// An empty date is skipped, so lastReturnTime is absent rather than parsed from
				// "".
				if (xp.getKey("NAME").equalsIgnoreCase(
						"o_lastReturnTime") && !xp.getKey("VALUE").equals("")) {
					msg.put("lastReturnTime", StringUtils.strToDate(xp.getKey("VALUE")));
				}
				if (xp.getKey("NAME").equalsIgnoreCase("o_count")) {
					msg.put("count", new Integer(CommonFun.toInt(xp
							.getKey("VALUE"), 0)));
				}
			}
		} else {
			iRet = AsigConstant.R_ERRORBASECONFIG;
		}

		return iRet;
	}
}
