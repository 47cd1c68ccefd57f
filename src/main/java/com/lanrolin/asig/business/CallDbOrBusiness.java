/*
 * Variant of CallBusiness that returns the bean's whole result as one XML document, stored as a
 * StringBuffer under the single key sqlResult.
 */
package com.lanrolin.asig.business;

import com.lanrolin.asig.common.AsigConstant;
import com.lanrolin.asig.common.CommonFun;
import com.lanrolin.asig.database.DbOptProxy;
import com.lanrolin.ccatsida.common.database.ResultWrap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/*
 * Business 类
 */
public class CallDbOrBusiness extends CallBusiness {

	// 虚拟函数

	/*
	 * 设置出口参数
	 * 需要子类重载
	 * 
	 */
	@SuppressWarnings("rawtypes")
	@Override
	protected Map setBoOutParam(Map map) {
		HashMap<Object, Object> resultDoc = new HashMap<Object, Object>();
		String xmlStr = null;
		
		if((xmlStr= buildResultXml(map))!=null) {
			resultDoc.put("sqlResult", new StringBuffer().append(xmlStr));
		}
		
		return resultDoc;
	}

	/**
	 * Renders RESULTSET_ entries as result rows named without the prefix, and every other entry as
	 * an escaped OUTPUT element, in the map's iteration order. Only the first result set met gets
	 * an EXPAND element carrying its total row count. An entry that fails is logged and skipped,
	 * though any text already appended for it stays.
	 */
	@SuppressWarnings("rawtypes")
	private String buildResultXml(Map tmpDoc) {
		if(tmpDoc==null) return null;
		
		StringBuffer sbf = new StringBuffer();
		sbf.append("<?xml version=\"1.0\"  encoding=\"GB2312\"?>");
		sbf.append("\n");
		sbf.append("<SERVICE>");

		int rsNo = 0;
		Iterator itemKey = tmpDoc.keySet().iterator();
		while (itemKey.hasNext()) {
			String key = itemKey.next().toString();
			try {
				if (key.startsWith("RESULTSET_", 0)) {
					ResultWrap rw = (ResultWrap) tmpDoc.get(key);
					if(rsNo==0) {		//只有第一个 ResultSet 才有 总行数部分
						sbf.append("<EXPAND TOTALROWS=\"" + rw.getrsTotalrows()
								+ "\" NAME = \""
								+ key.substring("RESULTSET_".length())
								+ "\" />");
					}
					rsNo = rsNo + 1;
					sbf.append(DbOptProxy.setResultRow(key.substring("RESULTSET_".length()), rw));
				} else {
					// String.valueOf turns a null value into the text null.
					String fieldValue = String.valueOf(tmpDoc.get(key));
					sbf.append("<OUTPUT NAME=\"" + key + "\" VALUE=\""
							+ CommonFun.XMLCharTransfer(fieldValue, true) + "\"/>");
				}
			} catch (Exception e) {
				log(AsigConstant.LOG_OPT_ERR, "resultDoc.get(" + key + ") Exception." + e.toString());
				e.printStackTrace();
			}
		}
		sbf.append("</SERVICE>");
		return sbf.toString();
	}

}
