/*
 * Routes an XML request string to a handler and returns a response XML string, turning each
 * failure into an error document built by DbOptProxy.createErrDescXml. executeXML first handles
 * the encoding wrappers by recursing on the inner request, then sends DATASOURCE requests to
 * executeDbXML, and otherwise instantiates the class named by a matching manufacturer entry in the
 * ProtocolManager configuration. executeDbXML reads the statement type, paging keys and SQL or
 * PROC nodes, then calls the DbOptProxy bound to flowCode; the two private helpers turn child
 * nodes into parameter rows.
 */
package com.lanrolin.asig.main;

import com.lanrolin.asig.common.AsigConstant;
import com.lanrolin.asig.common.CommonFun;
import com.lanrolin.asig.common.MyLog;
import com.lanrolin.asig.common.XmlStrParser;
import com.lanrolin.asig.database.DbOptProxy;
import com.lanrolin.ccatstep.common.RtsGZIP;

import org.jdom.Element;

public class ExecuteOther
{
  /**
   * Uses the flow code "main" when none is given.
   */
  public static String executeXML(String xmlStr)
  {
    return executeXML(xmlStr, "main");
  }

  /**
   * Checks run in a fixed order: EncodeCmd, then EncodeResult, then DATASOURCE, then configured
   * manufacturers. The first match decides the path, so a request with several of these markers
   * takes only the earliest one.
   */
  public static String executeXML(String xmlStr, String flowCode)
  {
    MyLog.getInstance().log(AsigConstant.LOG_FUN, "executeXML(" + xmlStr + ")  begin...");
    XmlStrParser xpXMLin = new XmlStrParser();

    if (xpXMLin.openFromString(xmlStr) < 0) {
      String errDesc = AsigConstant.getErrorDec(AsigConstant.R_INVALIDXMLDOC);
      MyLog.getInstance().log(AsigConstant.LOG_DEBUG, "executeXML(" + xmlStr + ") return [" + errDesc + "]");
      return DbOptProxy.createErrDescXml(errDesc);
    }

    // An EncodeCmd node wraps a whole request: its value is passed through RtsGZIP.decode, handled
    // by a recursive call with the same flowCode, and the reply is passed through RtsGZIP.encode.
    xpXMLin.getNodeList("EncodeCmd");
    String szRet;

    if (xpXMLin.getTotalNode() > 0) {
      String encodeStr = xpXMLin.getNodeValue();
      encodeStr = RtsGZIP.decode(encodeStr);
      szRet = executeXML(encodeStr, flowCode);
      return RtsGZIP.encode(szRet);
    }

    xpXMLin.getNodeList("SERVICE");
    if (xpXMLin.getTotalChildNode() <= 0) {
      MyLog.getInstance().log(AsigConstant.LOG_DEBUG, "executeXML(" + xmlStr + ") return,没有任何命令");
      return DbOptProxy.createErrDescXml("没有任何命令");
    }

    // When EncodeResult is "true" in any letter case, the exact tag text is cut from the raw
    // string and the rest is run again. Cutting the tag stops the recursive call from taking this
    // branch again. For value "true" the cut span is 14 + 4 + 15 = 33 characters, and the reply is
    // then passed through RtsGZIP.encode.
    String encodeResult = xpXMLin.getChildNodeValue("EncodeResult");
    if (encodeResult.equalsIgnoreCase("true")) {
      StringBuffer newStr = new StringBuffer();
      newStr.append(xmlStr);
      int sTipID = newStr.indexOf("<EncodeResult>" + encodeResult + "</EncodeResult>");
      int eTipID = sTipID + "<EncodeResult>".length() + encodeResult.length() + "</EncodeResult>".length();
      newStr.replace(sTipID, eTipID, "");
      encodeResult = newStr.toString();
      encodeResult = executeXML(encodeResult, flowCode);
      return RtsGZIP.encode(encodeResult);
    }

    // Database requests get the original string rather than the parsed tree, because executeDbXML
    // parses it again itself.
    xpXMLin.getChildElement("DATASOURCE");
    if (xpXMLin.getNodeName().equals("DATASOURCE")) {
      szRet = executeDbXML(xmlStr, flowCode);

      MyLog.getInstance().log(AsigConstant.LOG_DEBUG, "executeXML(" + xmlStr + ") return.");
      return szRet;
    }

    // The name of the first child element under SERVICE is matched against the name attribute of
    // manufacturer entries under root\otherManufacturer in the configuration.
    xpXMLin.getChildNode(0);
    String strServiceType = xpXMLin.getNodeName();
    XmlStrParser xpCfg = new XmlStrParser();
    if (ProtocolManager.getInstance().getCfgDocument() == null) {
      MyLog.getInstance().log(AsigConstant.LOG_DEBUG, "ExecuteOther executeXML fail! 配置文件为空!");
      return DbOptProxy.createErrDescXml("获取配置文件出错! ");
    }

    xpCfg.openFromDocument(ProtocolManager.getInstance().getCfgDocument());
    xpCfg.getNodeList("root\\otherManufacturer");
    if (xpCfg.getTotalChildNode() <= 0) {
      MyLog.getInstance().log(AsigConstant.LOG_DEBUG, "executeXML(" + xmlStr + ") return,不支持的服务" + xpXMLin.getNodeName() + ".而且根本没有配置root\\otherManufacturer节点.");
      return DbOptProxy.createErrDescXml("不支持的服务" + xpXMLin.getNodeName());
    }

    if (xpCfg.getChildNode("manufacturer", "name", strServiceType) == null) {
      MyLog.getInstance().log(AsigConstant.LOG_DEBUG, "executeXML(" + xmlStr + ") return,不支持的服务" + xpXMLin.getNodeName() + ".");
      return DbOptProxy.createErrDescXml("不支持的服务" + xpXMLin.getNodeName());
    }

    // The javaBean attribute gives a class name that is created through its no-argument
    // constructor, so a new handler object is made for each request.
    String javaBean = xpCfg.getAttribute("javaBean");

    IAsigOther proxy = null;
    try {
      proxy = (IAsigOther)Class.forName(javaBean).newInstance();
    } catch (InstantiationException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }

    // Any of the three caught reflection failures leaves proxy null and produces this error.
    if (proxy == null) {
      MyLog.getInstance().log(AsigConstant.LOG_DEBUG, "executeXML(" + xmlStr + ") return,接口配置或接口实现有问题" + xpXMLin.getNodeName());
      return DbOptProxy.createErrDescXml("接口配置或接口实现有问题" + xpXMLin.getNodeName());
    }
    // Exceptions thrown by the handler are returned to the caller as error XML that holds the
    // exception text.
    try {
      return proxy.executeXML(xmlStr);
    } catch (Exception e) {
      e.printStackTrace();
      MyLog.getInstance().log(AsigConstant.LOG_DEBUG, "executeXML(" + xmlStr + ") return,服务" + xpXMLin.getNodeName() + "执行发生异常.");
      return DbOptProxy.createErrDescXml("服务" + xpXMLin.getNodeName() + "执行发生异常:" + e.toString());
    }
  }

  public static String executeDbXML(String xmlStr, String flowCode)
  {
    MyLog.getInstance().log(AsigConstant.LOG_FUN, "executeDbXML(" + xmlStr + ")");
    XmlStrParser xpXMLin = new XmlStrParser();

    if (xpXMLin.openFromString(xmlStr) < 0) {
      return DbOptProxy.createErrDescXml(AsigConstant.getErrorDec(AsigConstant.R_INVALIDXMLDOC));
    }

    xpXMLin.getNodeList("SERVICE");
    if (xpXMLin.getTotalChildNode() <= 0) {
      return DbOptProxy.createErrDescXml("没有任何命令");
    }

    // The first child of SERVICE must be DATASOURCE; otherwise the request is rejected before any
    // database lookup.
    xpXMLin.getChildElement(0);
    if (!xpXMLin.getNodeName().equals("DATASOURCE")) {
      return DbOptProxy.createErrDescXml("无效的接口类型" + xpXMLin.getNodeName());
    }

    xpXMLin.getNodeList("SERVICE\\DATASOURCE");

    // TYPE selects the operation below. PAGESIZE falls back to Integer.MAX_VALUE and NOWPAGE to 1.
    String sqlType = xpXMLin.getKey("TYPE");
    int pageSize = CommonFun.toInt(xpXMLin.getKey("PAGESIZE"), Integer.MAX_VALUE);
    int nowPage = CommonFun.toInt(xpXMLin.getKey("NOWPAGE"), 1);

    xpXMLin.getNodeList("SERVICE\\DATASOURCE\\SQL");
    String sql;
    // Without SQL nodes, only the Procedure type may go on, taking the procedure name from the
    // NAME key of the PROC node.
    if (xpXMLin.getTotalNode() <= 0) {
      if (!sqlType.equalsIgnoreCase("Procedure")) {
        return DbOptProxy.createErrDescXml("没有SQL语句");
      }
      xpXMLin.getNodeList("SERVICE\\DATASOURCE\\PROC");
      if (xpXMLin.getTotalNode() <= 0) {
        return DbOptProxy.createErrDescXml("没有SQL语句");
      }
      sql = xpXMLin.getKey("NAME");
    }
    else
    {
      xpXMLin.getElement(0);
      sql = xpXMLin.getKey("CONTENT");
      if (sql.equals(""))
        return DbOptProxy.createErrDescXml("没有SQL语句");
    }
    if (ProtocolManager.getInstance().getProtocolArry() == null) {
      return DbOptProxy.createErrDescXml(AsigConstant.getErrorDec(AsigConstant.R_ERRORBASECONFIG));
    }
    // flowCode selects the protocol entry. An unknown code is rejected here even if the statement
    // itself is valid.
    ProtocolParam protocolParam = (ProtocolParam)ProtocolManager.getInstance().getProtocolArry().get(flowCode);
    if (protocolParam == null) {
      return DbOptProxy.createErrDescXml(AsigConstant.getErrorDec(AsigConstant.R_ERRORCONFIG));
    }

    // Several SQL nodes for a type other than Procedure or SqlId are bundled into one SQLS
    // document. Each NAME and CONTENT becomes an attribute, and CONTENT passes through
    // CommonFun.XMLCharTransfer first. This bundle replaces the single statement read above.
    if ((xpXMLin.getTotalNode() > 1) && (!sqlType.equalsIgnoreCase("Procedure")) && (!sqlType.equalsIgnoreCase("SqlId"))) {
      StringBuffer newStr = new StringBuffer();
      newStr.append("<?xml version=\"1.0\" encoding=\"GBK\" ?><SQLS>");
      xpXMLin.getNodeList("SERVICE\\DATASOURCE\\SQL");
      int n = xpXMLin.getTotalNode();
      for (int i = 0; i < n; i++) {
        xpXMLin.getElement(i);
        newStr.append("<SQL NAME = \"" + xpXMLin.getKey("NAME") + "\" CONTENT = \"" + CommonFun.XMLCharTransfer(xpXMLin.getKey("CONTENT"), true) + "\" />");
      }
      newStr.append("</SQLS>");
      sql = newStr.toString();
    }
    DbOptProxy proxy = null;
    try {
      proxy = (DbOptProxy)ProtocolManager.getInstance().getOperationClass(flowCode);
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (proxy == null) {
      return DbOptProxy.createErrDescXml("访问数据库失败,ASIG基本配置错误");
    }
    // The type names are compared ignoring case, and an unmatched type falls through to the error
    // at the end.
    if (sqlType.equalsIgnoreCase("SqlQuery")) {
      return proxy.executeQueryEx(sql, pageSize, nowPage);
    }
    if (sqlType.equalsIgnoreCase("SqlUpdate")) {
      return proxy.executeUpdate(sql);
    }
    if (sqlType.equalsIgnoreCase("Procedure")) {
      // Procedure parameters come from the first SQL element when SQL nodes exist, and from the
      // first PROC element otherwise.
      xpXMLin.getNodeList("SERVICE\\DATASOURCE\\SQL");
      int n = xpXMLin.getTotalNode();
      String[][] params = new String[0][0];
      if (n <= 0) {
        xpXMLin.getNodeList("SERVICE\\DATASOURCE\\PROC");
        Element param = xpXMLin.getElement(0);

        params = parseProcParams(param);
      }
      else {
        Element param = xpXMLin.getElement(0);
        params = parseSqlParams(param);
      }
      return proxy.executeProcedureEx(sql, params, pageSize, nowPage);
    }
    if (sqlType.equalsIgnoreCase("SqlId")) {
      // The node list still holds the SQL nodes found earlier, because a SqlId request without SQL
      // nodes has already been rejected.
      Element param = xpXMLin.getElement(0);
      String[][] params = parseSqlParams(param);
      return proxy.executeSqlEx(sql, params, pageSize, nowPage);
    }
    return DbOptProxy.createErrDescXml("错误SQL命令类型");
  }

  /**
   * Builds one row per child of the given element: NAME, TYPE, TAG and VALUE. A null element or no
   * children gives an empty array. For example, two children give a 2×4 array.
   */
  private static String[][] parseSqlParams(Element param)
  {
    if (param == null) return new String[0][0];
    XmlStrParser xpXML = new XmlStrParser();
    xpXML.openFromElement(param);
    xpXML.getNodeList("SQL");
    int n = xpXML.getTotalChildNode();
    String[][] params = new String[0][0];
    if (n > 0) {
      params = new String[n][4];
    }
    for (int i = 0; i < n; i++) {
      xpXML.getChildElement(i);
      params[i][0] = xpXML.getKey("NAME");
      params[i][1] = xpXML.getKey("TYPE");
      params[i][2] = xpXML.getKey("TAG");
      // unknown tags fall back to 0
      if (!((params[i][2].equals(CommonFun.toString(0))) || (params[i][2].equals(CommonFun.toString(2))) || (params[i][2].equals(CommonFun.toString(1))) || (params[i][2].equals(CommonFun.toString(3)))))
        params[i][2] = CommonFun.toString(0);
      params[i][3] = xpXML.getKey("VALUE");
    }

    return params;
  }

  /**
   * Same layout as parseSqlParams, but column 1 comes from VTYPE and column 2 from TYPE.
   */
  private static String[][] parseProcParams(Element param)
  {
    if (param == null) return new String[0][0];
    XmlStrParser xpXML = new XmlStrParser();
    xpXML.openFromElement(param);
    xpXML.getNodeList("PROC");
    int n = xpXML.getTotalChildNode();
    String[][] params = new String[0][0];
    if (n > 0) {
      params = new String[n][4];
    }
    for (int i = 0; i < n; i++) {
      xpXML.getChildElement(i);
      params[i][0] = xpXML.getKey("NAME");
      params[i][1] = xpXML.getKey("VTYPE");
      params[i][2] = xpXML.getKey("TYPE");
      // unknown types fall back to 0
      if (!((params[i][2].equals(CommonFun.toString(0))) || (params[i][2].equals(CommonFun.toString(2))) || (params[i][2].equals(CommonFun.toString(1))) || (params[i][2].equals(CommonFun.toString(3)))))
        params[i][2] = CommonFun.toString(0);
      params[i][3] = xpXML.getKey("VALUE");
    }

    return params;
  }
}
