/*
 * Runs the business functions named in a request map and writes their combined results back into
 * that map. call resets the per-call fields, reads functionCode and paramDoc from the map, and may
 * replace the code with a whitespace-separated list taken from the config document under
 * root\access_<accessCode>\<code>\function. It runs execute for each code and joins each result
 * into both the working paramDoc and resultDoc. Afterwards it writes resultDoc, plus any
 * accumulated errorMessage, back into the map. Subclasses use paramDocToParam to pull typed values
 * out of the working paramDoc, with key names optionally remapped by the config's parameter
 * entries. init must run first, because call dereferences baseParam.
 */
package com.lanrolin.asig.main;

import com.lanrolin.asig.common.AsigConstant;
import com.lanrolin.asig.common.CommonFun;
import com.lanrolin.asig.common.MyLog;
import com.lanrolin.asig.common.XmlStrParser;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/*
 * 基本功能操作
 */
public class BaseOperation {
	/**
	 * Holds per-call state in fields. init must run first; each call starts with new maps and a new
	 * error message, so a map or message handed to an earlier caller is left as it was.
	 */
	protected ProtocolParam baseParam;
	// 错误信息
	private StringBuffer errorMessage;
	/**
	 * Set by call from the request; lookupParamKeyName builds its config path from this field, and
	 * the loop in call uses a local of the same name, so the field keeps the requested code while
	 * the loop runs.
	 */
	private String currentFunctionCode;
	// 工作变量/参数定义(同一)
	private Map currentParamDoc;
	// 工作变量/结果定义(不同)
	private Map resultDoc;

	/**
	 * Stores the settings that call, log and the config lookups read, and resets per-call state;
	 * always returns 0.
	 */
	protected int init(ProtocolParam protocolParam) {
		this.baseParam = protocolParam;
		errorMessage = new StringBuffer();
		currentFunctionCode = "";
		currentParamDoc = new HashMap();
		resultDoc = new HashMap();
		return 0;
	}

	/**
	 * Synchronized because the per-call state lives in fields. Returns R_INVALIDFUNCTION for an
	 * empty code or a null result from execute, R_ERRORPARAMETER when paramDoc is missing, and 0
	 * otherwise.
	 */
	public synchronized int call(Map msg) {
		currentParamDoc = new HashMap();
		resultDoc = new HashMap();
		errorMessage = new StringBuffer();
		currentFunctionCode = CommonFun.toString((StringBuffer) msg
				.get("functionCode"));
		if (currentFunctionCode.equals(""))
			return AsigConstant.R_INVALIDFUNCTION;
		// paramDoc must be a HashMap here, or the cast throws ClassCastException.
		currentParamDoc = (HashMap) msg.get("paramDoc");
		if (currentParamDoc == null)
			return AsigConstant.R_ERRORPARAMETER;

		// 功能配置文件: 可同时调用多个功能号
		String functionList = currentFunctionCode;
		// Without a config document, or with an empty functionlist attribute, only the requested
		// code runs.
		if (baseParam.getCfgDocument() != null) {
			XmlStrParser xp = new XmlStrParser();
			xp.openFromDocument(baseParam.getCfgDocument());
			xp.getNodeList("root\\access_" + baseParam.getAccessCode() + "\\"
					+ currentFunctionCode + "\\function");
			int iSize = xp.getTotalNode();
			if (iSize > 0) {
				xp.getElement(0);
				String temp = xp.getKey("functionlist");
				if (!temp.equals(""))
					functionList = temp;
			}
		}
		// StringTokenizer splits on whitespace; for example, functionlist "1001 1002" runs 1001
		// and then 1002, and 1002 reads 1001's results through currentParamDoc. A null result
		// returns early, before resultDoc is put into msg.
		StringTokenizer st = new StringTokenizer(functionList);
		while (st.hasMoreElements()) {
			String currentFunctionCode = st.nextToken();
			currentFunctionCode = currentFunctionCode.trim();
			Map resultMap = execute(currentFunctionCode);
			if (resultMap == null)
				return AsigConstant.R_INVALIDFUNCTION;
			CommonFun.joinMap(currentParamDoc, resultMap);
			// 把执行结果合并到resultDoc中
			CommonFun.joinMap(resultDoc, resultMap);
		}
		msg.put("resultDoc", resultDoc);
		// 返回错误信息
		if (!errorMessage.toString().equals("")) {
			msg.put("errorMessage", errorMessage);
		}
		return 0;
	}

	/**
	 * Resolves a display name: returns "" without functionCode, otherwise functionName from the
	 * map, then the config's functionList attribute, then the code itself; for example, code
	 * "2001" with neither of the others yields "2001".
	 */
	protected String getFunctionName(Map resultMap) {
		String functionNameResult = (String) resultMap.get("functionName");
		String functionCode = CommonFun
				.toString((StringBuffer) resultMap.get("functionCode"));
		if (functionCode == null || functionCode.equals(""))
			return "";
		if (functionNameResult == null)
			functionNameResult = "";
		if (functionNameResult.equals("")) {
			// 1.读取配置文件
			if (baseParam.getCfgDocument() != null) {
				XmlStrParser xp = new XmlStrParser();
				xp.openFromDocument(baseParam.getCfgDocument());
				xp.getNodeList("root\\access_" + baseParam.getAccessCode()
						+ "\\" + functionCode + "\\function");
				int iSize = xp.getTotalNode();
				// 2.解析
				if (iSize > 0) {
					xp.getElement(0);
					functionNameResult = xp.getKey("functionList");
				}

			}
		}
		if (functionNameResult.equals("")) {
			functionNameResult = functionCode;
		}
		return functionNameResult;
	}

	/**
	 * 执行此功能号下的业务
	 * 
	 * @param functionCode
	 *            : 功能号
	 * @return
	 */
	protected Map execute(String functionCode) {
		//Get the parameter from parameter map . 
		Map inParam = new HashMap();
		
		// Reads paramDoc key "param1" as a String into inParam, with functionCode as the config
		// prefix, and returns a new empty map, so this version never returns null.
		String sParamName="param1";
		String sParamType="String";
		paramDocToParam(inParam,functionCode,sParamName,sParamType);
		
			Map outResult=new HashMap();
		return outResult;
	}

	/**
	 * 利用配置文件,将解析后逻辑Key名转换为paramDoc中定义的
	 * 
	 * @param logicName
	 *            如:field.dataElement
	 * @param outName
	 *            out处实际Key值
	 * @return 0:成功 -1:error
	 */
	private int lookupParamKeyName(String logicName, StringBuffer outName) {
		// Returns -1 only without baseParam, leaving outName untouched; otherwise it clears
		// outName and appends the keyname of the first parameter entry whose name matches exactly,
		// and leaves it empty when nothing matches.
		if (baseParam == null)
			return -1;
		outName.delete(0, outName.length());
		if (baseParam.getCfgDocument() == null)
			return 0;
		XmlStrParser xp = new XmlStrParser();
		xp.openFromDocument(baseParam.getCfgDocument());
		xp.getNodeList("root\\access_" + baseParam.getAccessCode() + "\\"
				+ currentFunctionCode + "\\parameter");
		int iTotal = xp.getTotalNode();
		for (int i = 0; i < iTotal; i++) {
			xp.getElement(i);
			if (xp.getKey("name").equals(logicName)) {
				outName.append(xp.getKey("keyname"));
				break;
			}
		}
		return 0;
	}

	/**
	 * 追加并格式化错误消息,可被重载
	 * 
	 * @param msg
	 *            追加消息
	 */
	protected synchronized void appendErrorMessage(String msg) {
		// Entries are joined with ";", so appending "a" and then "b" gives "a;b".
		if (!errorMessage.toString().equals(""))
			errorMessage.append(";");
		errorMessage.append(msg);
	}

	/**
	 * 当函数执行出错时,可抛出此错误信息
	 */
	protected synchronized StringBuffer getErrorMessage() {
		// Returns the live buffer, so appending to it changes what call later puts into msg.
		return errorMessage;
	}

	protected Map getCurrentlyParamDoc() {
		return currentParamDoc;
	}

	/**
	 * 将paramDoc参数定义KeyName -> paramdoc[] 数组 用法:
	 * paramDocToParam(out,functionCode,"paramName1",typename);
	 * 注意这里使用了参数类型转换,当执行此函数程序效率可能降低,必要时可对此程序块作最优化 注意:目标不像原来的参数名,避免这样的情况[
	 * out,"paramName1","paramNameo"],而应该像这样[ out,"paramNameo","paramName1"] 如果参数定义不存在,out中不再含有此
	 * 名字对应Key
	 * 
	 * @param result
	 *            : 结果Map
	 * @param originalParamName
	 *            原始参数名(paramDoc中定义的)
	 * @param targetParamName
	 *            目标参数名(out Key)
	 * @param targetType:
	 *            目标类型,可选:String StringBuffer Integer Map
	 */
	protected void paramDocToParam(Map result, String originalParamName,
			String targetParamName, String targetType) {
		// Looks up "<original>.<target>" in the config, falling back to the target name itself;
		// for example, ("1001","param1") reads currentParamDoc["param1"] when no keyname is
		// configured. A missing value, an unsupported value type or a type pair with no branch
		// leaves result unchanged.
		if (result == null || targetParamName == null
				|| targetParamName.equals(""))
			return;
		StringBuffer sourceKeyName = new StringBuffer(1000);
		StringBuffer sourceKeyType = new StringBuffer(1000);
		sourceKeyName.delete(0, sourceKeyName.length());
		lookupParamKeyName(originalParamName + "." + targetParamName,
				sourceKeyName);
		if (sourceKeyName.length() == 0)
			sourceKeyName.append(targetParamName);

		Object value = currentParamDoc.get(sourceKeyName.toString());
		if (value == null)
			return;
		sourceKeyType.delete(0, sourceKeyName.length());
		if (value instanceof String)
			sourceKeyType.append("String");
		else if (value instanceof StringBuffer)
			sourceKeyType.append("StringBuffer");
		else if (value instanceof Integer)
			sourceKeyType.append("Integer");
		else if (value instanceof Map)
			sourceKeyType.append("Map");
		else
			return;
		if (targetType.equals("String")) {
			if (sourceKeyType.toString().equals("String")) {
				result.put(targetParamName, currentParamDoc
						.get(sourceKeyName.toString()));
				return;
			} else if (sourceKeyType.toString().equals("StringBuffer")) {
				result.put(targetParamName, CommonFun
						.toString((StringBuffer) currentParamDoc
								.get(sourceKeyName.toString())));
				return;
			}
		} else if (targetType.equals("StringBuffer")) {
			if (sourceKeyType.toString().equals("String")) {
				result.put(targetParamName, new StringBuffer()
						.append((String) currentParamDoc.get(sourceKeyName
								.toString())));
				return;
			} else if (sourceKeyType.toString().equals("StringBuffer")) {
				result.put(targetParamName, currentParamDoc
						.get(sourceKeyName.toString()));
				return;
			}
		} else if (targetType.equals("Int") || targetType.equals("int")) {
			if (sourceKeyType.toString().equals("String")) {
				result.put(targetParamName, new Integer(CommonFun.toInt(
						(String) currentParamDoc.get(sourceKeyName.toString()),
						Integer.MAX_VALUE)));
				// error
				if (!(result.get(targetParamName) instanceof Integer)
						&& result.get(targetParamName) instanceof String)
					return;
			} else if (sourceKeyType.toString().equals("StringBuffer")) {
				result.put(targetParamName, new Integer(CommonFun
						.toInt(((StringBuffer) currentParamDoc
								.get(sourceKeyName.toString())).toString(),
								Integer.MAX_VALUE)));
				// error
				if (!(result.get(targetParamName) instanceof Integer)
						&& result.get(targetParamName) instanceof String)
					return;
			} else if (sourceKeyType.toString().equals("Integer")) {
				result.put(targetParamName, currentParamDoc
						.get(sourceKeyName.toString()));
				// error
				if (!(result.get(targetParamName) instanceof Integer)
						&& result.get(targetParamName) instanceof String)
					return;
			}
		} else if (targetType.equals("Integer")) {
			// String and StringBuffer sources are parsed with Integer.MAX_VALUE passed as the
			// fallback to toInt; for example, "42" becomes 42.
			if (sourceKeyType.toString().equals("String")) {
				result.put(targetParamName, new Integer(CommonFun.toInt(
						(String) currentParamDoc.get(sourceKeyName.toString()),
						Integer.MAX_VALUE)));
				return;
			} else if (sourceKeyType.toString().equals("StringBuffer")) {
				result.put(targetParamName, new Integer(CommonFun
						.toInt(((StringBuffer) currentParamDoc
								.get(sourceKeyName.toString())).toString(),
								Integer.MAX_VALUE)));
				return;
			} else if (sourceKeyType.toString().equals("Integer")) {
				result.put(targetParamName, currentParamDoc
						.get(sourceKeyName.toString()));
				return;
			}
		} else if (targetType.equals("Map")) {
			// A Map target is filled only from a Map value, and the same object is stored in
			// result.
			if (sourceKeyType.toString().equals("Map")) {
				result.put(targetParamName, currentParamDoc
						.get(sourceKeyName.toString()));
				return;
			}
		}
		return;
	}

	protected void log(int iLevel, String logText) {
		if (baseParam == null)
			return;
		// Logs when every bit of iLevel is set in the configured level, or when iLevel is 0; for
		// example, configured 6 with iLevel 2 logs (6&2=2), while iLevel 1 is dropped (6&1=0).
		if ((baseParam.getLogLevel() & iLevel) != iLevel
				&& iLevel != 0)
			return;
		MyLog.getInstance().log(0, iLevel, baseParam.getAccessCode(), logText);
	}

	/**
	 * 记日志文件,包含异常信息
	 * 
	 * @param iLevel
	 *            :日志级别
	 * @param e
	 *            :异常
	 * @param logText
	 *            ;日志内容
	 */
	protected void log(int iLevel, Throwable e, String logText) {
		// The exception's text goes on a new line of the same message, and the same level filter
		// applies.
		log(iLevel, logText + "\r\n(异常:" + e.toString() + ")");
	}
}
