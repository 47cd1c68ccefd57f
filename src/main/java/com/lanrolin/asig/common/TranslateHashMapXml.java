/*
 * Converts between the HashMap form of a call (accessCode, functionCode, paramDoc, resultDoc and
 * similar keys) and its XML text form. In one direction, the toCallParam methods walk a map's keys
 * and emit <root> XML. Nested paramDoc and resultDoc maps go through the getSubDoc helpers and
 * toXmlNodeString. In the other direction, toHashMapFromAsigInXml reads an inbound document
 * through XmlStrParser and fills a map of StringBuffer values. It resolves a missing accessCode
 * through ProtocolManager's function map and delegates paramDoc to toHashMapFromXmlParamDoc. The
 * class holds no fields, so every method works only on its arguments and freshly created parsers.
 */
package com.lanrolin.asig.common;

import com.lanrolin.asig.main.FunctionMap;
import com.lanrolin.asig.main.ProtocolManager;

import java.util.Date;
import java.util.HashMap;

/**
 *  HashMap与xml之间的转换，用于交换中间信息
 *       <root>
 *              <accessCode>应用功能号</accessCode>
 *              <functionCode>XL001</functionCode>
 *              <paramDoc>
 *                  <你的节点1>xxxxxxxxxx</你的节点1>
 *                  <你的节点2>xxxxxxxxxx</你的节点2>
 *                  <你的节点3>xxxxxxxxxx</你的节点3>
 *              </paramDoc>
 *
 *      </root>
 *
 *返回:
 *      <root>
 *              <resultDoc>
 *                  <你的节点1>xxxxxxxxxx</你的节点1>
 *                  <你的节点2>xxxxxxxxxx</你的节点2>
 *                  <你的节点3>xxxxxxxxxx</你的节点3>
 *              </resultDoc>
 *      </root>
 */
public class  TranslateHashMapXml
{

  
  /**
   *   将HashMap中的数据转为String类型的xml格式
   */   
  public static String  toCallParamFromStringHashMap(HashMap paramHash)
  {
    // Any exception escaping the loop turns the whole result into an empty string rather than
    // partial XML.
    try
    {
      StringBuffer value=new StringBuffer();
      // The GBK declaration is only text inside the returned String; the bytes used when it is
      // sent depend on the caller's encoding.
      value.append("<?xml version=\"1.0\"  encoding=\"GBK\"?>");
      value.append("<root>");
      // HashMap key order is unspecified, so the order of child elements in the output can differ
      // between runs for the same content.
      for(Object objKeyName:paramHash.keySet())  //遍历Hashmap
      {
          String keyName = objKeyName.toString();
          // These two keys must hold a HashMap whose values are Strings; a value of another type
          // fails the cast here and is handled by the outer catch.
          if (keyName.equals("paramDoc") || keyName.equals("resultDoc"))
          {
              HashMap childNode = (HashMap)paramHash.get(keyName);
              String paramValue = getSubDocFromStringHashMap(childNode);
              value.append("<"+keyName+">"+paramValue+"</"+keyName+">");
              continue;
          }
          
        //加入入参
        try{
            try{
                // A value that is not a String, or is null, throws here and the inner catch skips
                // the key silently, so such entries simply vanish from the XML.
                String v=((String)paramHash.get(keyName)).toString();
                value.append("<"+keyName+">"+CommonFun.XMLCharTransfer(v)+"</"+keyName+">");
            }catch(Exception e1){
                continue;
            }
        }catch(RuntimeException e){
            MyLog.getInstance().log(AsigConstant.LOG_DEBUG, "toCallParamFromStringBufHashMap error,keyName = "+keyName+":");
            e.printStackTrace();
            continue;
        }
      }
      value.append("</root>");
      return value.toString();
    }catch(Exception e){
      e.printStackTrace();
      return "";
    }
  }    

  /**
   *   取出resultDoc下的各子节点，每个节点一行
   */
  public static String getResultDoc(String xmlStr)
  {
      // Each child of resultDoc becomes one line, prefixed with CRLF and a tab. A trailing CRLF is
      // added after the loop, so an empty resultDoc yields just "\r\n".
      StringBuffer resultBuffer = new StringBuffer();
      XmlStrParser parser;
      int error;
      parser = new XmlStrParser();

      error = parser.openFromString(xmlStr);
      if ( error < 0 )
      {
          // A parse failure returns null here, unlike getResultDocKey, which returns an empty
          // string for the same case.
          return null;
      }

      parser.getNodeList("root\\resultDoc\\");
      int childNodeNumber = parser.getTotalChildNode();
      for (int i=0;i<childNodeNumber;i++) {
          parser.getChildNode(i);
          // Only the node value is escaped; the node name is copied as the parser reports it.
          resultBuffer.append("\r\n\t<"+parser.getNodeName()+">"+CommonFun.XMLCharTransfer(parser.getNodeValue())+"</"+parser.getNodeName()+">");
      }
      resultBuffer.append("\r\n");
      return resultBuffer.toString();
  }

  /**
   *   取resultDoc下指定节点的值，找不到时返回空串
   */
  public static String getResultDocKey(String keyName, String xmlStr)
  {
      XmlStrParser parser;
      int error;
      parser = new XmlStrParser();

      error = parser.openFromString(xmlStr);
      if ( error < 0 )
      {
          return "";
      }

      // The key is appended to the path unchanged. For keyName "status", the path becomes
      // root\resultDoc\status, and the first match's value is returned.
      parser.getNodeList("root\\resultDoc\\"+keyName);
      int nodeNumber = parser.getTotalNode();
      if (nodeNumber > 0) {
          return parser.getNodeValue();
      }
      return "";
  }
    
    
  /**
   *   将HashMap中的数据转为String类型的xml格式
   */
  public static String  toCallParamFromStringBufferHashMap(HashMap paramHash)
  {
    try
    {
      // Same walk as toCallParamFromStringHashMap, but top-level and nested values are expected to
      // be StringBuffer, which is the form toHashMapFromAsigInXml produces. A parsed map can
      // therefore be written back with this method.
      StringBuffer value=new StringBuffer();
      value.append("<?xml version=\"1.0\"  encoding=\"GBK\"?>");
      value.append("<root>");
      for(Object objKeyName:paramHash.keySet())  //遍历Hashmap
      {
          String keyName = objKeyName.toString();
          
          if (keyName.equals("paramDoc") || keyName.equals("resultDoc")) 
          {
              HashMap childNode = (HashMap)paramHash.get(keyName);
              String paramValue = getSubDocFromStringBufferHashMap(childNode);
              value.append("<"+keyName+">"+paramValue+"</"+keyName+">");
              continue;
          }

          //加入入参
          try{
              try{
                  // A String or null value fails this cast and the key is skipped without logging.
                  String v=((StringBuffer)paramHash.get(keyName)).toString();
                  value.append("<"+keyName+">"+CommonFun.XMLCharTransfer(v)+"</"+keyName+">");
              }catch(Exception e1){
                  continue;
              }
          }catch(RuntimeException e){
              MyLog.getInstance().log(AsigConstant.LOG_DEBUG, "toCallParamFromStringBufHashMap error,keyName = "+keyName+":");
              e.printStackTrace();
              continue;
          }
      }
      value.append("</root>");
      return value.toString();
    }catch(Exception e){
      e.printStackTrace();
      return "";
    }
  }

    /**
     *  将入参xml解析为HashMap，出错时错误码写入errorBuffer并返回null
     */
    public static HashMap toHashMapFromAsigInXml(String xmlStr, StringBuffer errorBuffer)
    {
        XmlStrParser parser;
        int error;
        StringBuffer tempBuf ;

        try
        {
            HashMap objHashMap = new HashMap();
            parser = new XmlStrParser();

            // A parse failure reports R_INVALIDXMLDOC. Later exceptions return null without
            // writing any code to errorBuffer.
            error = parser.openFromString(xmlStr);
            if ( error < 0 )
            {
                errorBuffer.append(AsigConstant.R_INVALIDXMLDOC);
                MyLog.getInstance().log(AsigConstant.LOG_DEBUG,"toHashMapFromAsigInXml("+xmlStr+") fail.");
                return null;
            }

            //下面始取各个参数
            StringBuffer tagNodeName = new StringBuffer();

            //accessCode
            StringBuffer accessCodeBuffer = new StringBuffer();
            StringBuffer functionCodeBuffer = new StringBuffer();
            // delete clamps its end index to the buffer length, so this empties the buffer as long
            // as it holds at most 1024 characters.
            tagNodeName.delete(0,1024);
            tagNodeName.append("root\\accessCode");//节点名称取出
            parser.getNodeList(tagNodeName.toString());
            int childNodeNumber = parser.getTotalNode();
            if (childNodeNumber > 0) {
                // Only the first matching node is read, so repeated accessCode elements after the
                // first are ignored.
                parser.getElement(0);
                accessCodeBuffer.append(parser.getNodeValue());
            }

            //functionCode
            tagNodeName.delete(0,1024);
            tagNodeName.append("root\\functionCode");//节点名称取出
            parser.getNodeList(tagNodeName.toString());
            childNodeNumber = parser.getTotalNode();
            if (childNodeNumber > 0) {
                parser.getElement(0);
                functionCodeBuffer.append(parser.getNodeValue());
            }
            //没有accessCode时，按functionCode从功能映射中取accessCode和实际功能号
            if( accessCodeBuffer.toString().equals("")){
                String accessCode="";
                String functionCode= functionCodeBuffer.toString();
                FunctionMap functionMap = (FunctionMap) ProtocolManager.getInstance().getFunctionMapArry().get(functionCode);
                if (functionMap  != null) {
                    accessCode =  functionMap.getAccessCode();
                    functionCode = functionMap.getFunction();
                }
                accessCodeBuffer.delete(0,1024);
                functionCodeBuffer.delete(0,1024);
                accessCodeBuffer.append(accessCode);
                functionCodeBuffer.append(functionCode);
            }
            

            // The function code is checked before the access code, so a request missing both
            // reports only R_INVALIDFUNCTION.
            if( functionCodeBuffer.toString().equals("")){
                errorBuffer.append(AsigConstant.R_INVALIDFUNCTION);//错误的功能号没有找到对应功能
                return null;
            }
            if ( accessCodeBuffer.toString().equals("")) {
                errorBuffer.append(AsigConstant.R_INVALIDACCESSCODE);
                return null;
            }
             

            // Both values are stored as StringBuffer, so readers must cast to StringBuffer rather
            // than String.
            objHashMap.put("accessCode",accessCodeBuffer);
            objHashMap.put("functionCode",functionCodeBuffer);

            //ContextHandle
            tagNodeName.delete(0,1024);
            tagNodeName.append("root\\ContextHandle");
            parser.getNodeList(tagNodeName.toString());
            childNodeNumber = parser.getTotalNode();
            // ContextHandle is optional; the key is absent from the map when the element is
            // missing, not mapped to an empty buffer.
            if (childNodeNumber > 0) {
                parser.getElement(0);
                tempBuf = new StringBuffer();
                tempBuf.append(parser.getNodeValue());
                objHashMap.put("ContextHandle",tempBuf);
            }

            //paramDoc
            objHashMap.put("paramDoc",toHashMapFromXmlParamDoc(parser));

            //beginTime
            // beginTime is stored as a Date, taken at parse time.
            objHashMap.put("beginTime",new Date());
            // On success the map holds accessCode, functionCode, paramDoc (a HashMap, possibly
            // empty), beginTime (a Date), and optionally ContextHandle.
            return objHashMap;
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Parses a standalone XML string and returns only its paramDoc content as a map. It returns
     * null when the text cannot be parsed.
     */
    public static HashMap toHashMapParamDocFromXml( String xmlStr)
    {
        XmlStrParser parser;
        int error;
        parser = new XmlStrParser();
        
        error = parser.openFromString(xmlStr);
        if ( error < 0 )
        {
        	return null;
        }
            
        return toHashMapFromXmlParamDoc(parser);
    }

    /**
     *  对paramDoc下节点的单独解析程序
     *  逻辑为：
     *          遍历paramDoc下的一级子节点：只含一个contentDoc子节点时截取其内容，
     *          含其他子节点时转为HashMap，没有子节点时直接取值
     * @param parser
     * @return
     */
    public static HashMap toHashMapFromXmlParamDoc(XmlStrParser parser)
    {
        // A second parser over the same document looks up each child by path while the first
        // parser keeps its position in the paramDoc child list. Reusing the first parser for the
        // lookup would disturb the iteration.
        XmlStrParser childParser = new XmlStrParser();
        childParser.openFromDocument(parser.getDocument());
        HashMap paramTempHash =  new HashMap();
        {
            StringBuffer tempBuffer;
            StringBuffer tagNodeName = new StringBuffer();
            tagNodeName.delete(0,1024);
            tagNodeName.append("root\\paramDoc");//节点名称取出
            parser.getNodeList(tagNodeName.toString());
            int childNodeNumber = parser.getTotalChildNode(); //paramDoc下的一级节点数
            // Each child becomes one map entry keyed by its element name; HashMap.put means a
            // repeated name keeps only the last child's value.
            for (int i=0;i<childNodeNumber;i++) {
                parser.getChildElement(i);
                String keyNodeName = parser.getNodeName();
                String resultTemp ="";

                childParser.getNodeList("root\\paramDoc\\"+keyNodeName);
                int childNodeNumber2 = childParser.getTotalChildNode();//是否有子节点
                if (childNodeNumber2 > 0) {
                    // Example: <paramDoc><data><contentDoc>x</contentDoc></data></paramDoc> yields
                    // key data with the text "<contentDoc>x</contentDoc>" under an XML
                    // declaration. The substring search runs over the whole document string, so
                    // the first <data> tag anywhere in it is used.
                    if (childNodeNumber2 == 1 && childParser.getChildNode("contentDoc") != null){//是否含有contentdoc子节点
                        resultTemp = TranslateHashMapXml.TransferChildNodeXMLzs(keyNodeName,childParser.getDocumentString());
                    }else{
                        HashMap tempParamHash = new HashMap();
                        // Children with any other structure are stored as a nested HashMap filled
                        // by the parser, not as a StringBuffer. Readers must therefore check the
                        // value type per key.
                        childParser.getHashMap(null,tempParamHash);
                        paramTempHash.put(keyNodeName,tempParamHash);
                        continue;
                    }

                    //无子节点时，直接取其值
                }else {
                      // A leaf child's value is read from the outer parser, which is positioned on
                      // that child by getChildElement.
                      resultTemp = parser.getNodeValue();
                }
                tempBuffer = new StringBuffer();
                tempBuffer.append(resultTemp);
                paramTempHash.put(keyNodeName,tempBuffer);
            }
        }
        return paramTempHash;
    }

    public static String getSubDocFromStringBufferHashMap(HashMap childNode)
    {
        // A null map yields an empty string, so the caller still emits an empty
        // <paramDoc></paramDoc> pair.
        if (childNode == null) return "";
        StringBuffer dataBuffer = new StringBuffer(); 
        for (Object objChildName:childNode.keySet()){
            String childName = objChildName.toString();
            // The value may be a StringBuffer, String, HashMap or other object; toXmlNodeString
            // decides the form per value. Each entry is placed on its own line with two tabs.
            String strChildText = toXmlNodeString(childNode.get(childName),childName);
            //childNode下的节点按Key=>Value，原Value如果是StringBuffer或String,直接化到一排输出
            //如果是HashMap,递归继续输出
            dataBuffer.append("\r\n\t\t"+strChildText);
        }
        return dataBuffer.toString();
    }

    /**
     * Values must be non-null, because a null value falls through to childObj.toString().
     */
    public static String toXmlNodeString(Object childObj,String childName)
    {
        String childText = "";
        if (childObj instanceof StringBuffer) {
            childText = ((StringBuffer) childObj).toString();
        }else{
            if (childObj instanceof String) {
                childText = (String) childObj;
            }else {
                // Nested maps are emitted recursively and returned at once. The empty-name check
                // and the digit prefix below apply only to leaf values, not to the map's own
                // element name.
                if (childObj instanceof HashMap) {
                    StringBuffer dataBuffer = new StringBuffer();
                    HashMap objHashMap =(HashMap)childObj;
                    for (Object objChildName1:objHashMap.keySet()){
                        String childName1 = objChildName1.toString();
                        String strChildText1 = toXmlNodeString(objHashMap.get(childName1),childName1);
                        //childNode下的节点按Key=>Value，原Value如果是StringBuffer或String,直接化到一排输出
                        //如果是HashMap,递归继续输出
                        dataBuffer.append("\r\n\t\t\t"+strChildText1);
                    }
                    String childText1 = dataBuffer.toString();
                    return "<"+childName+">"+childText1+"</"+childName+">";
                }
                childText = childObj.toString();
            }
        }
        // An empty name produces no element at all, which also keeps charAt(0) below from failing.
        if (childName.equals(""))
          return "";

        // XML names cannot start with a digit. For example, childName 1abc is emitted as
        // <ASIG0TO9FORXML_1abc>.
        if( (childName.charAt(0) >= '0') && (childName.charAt(0) <= '9') ) //节点不能以0..9数字开头，如果开头是数字，此处进行添加处理
          childName  = "ASIG0TO9FORXML_"+childName;

        return "<"+childName+">"+CommonFun.XMLCharTransfer(childText) +"</"+childName+">";
    }

    public static String getSubDocFromStringHashMap(HashMap paramDoc)
    {
        if (paramDoc == null) return "";
        StringBuffer dataBuffer = new StringBuffer();
        for (Object objKeyName:paramDoc.keySet())
        {
            String keyName = objKeyName.toString(); 
            String keyValue = "";
            String lineNode="";
            try{
                // A non-String or null value throws here, is logged, and leaves keyValue empty.
                // The key is still written, as an empty element such as <name></name>.
                keyValue=((String)paramDoc.get(keyName)).toString();
            }catch(Exception e2){
                MyLog.getInstance().log(AsigConstant.LOG_DEBUG,"paramDoc.get("+keyName+") Exception."+e2.toString());
                e2.printStackTrace();
            }

            lineNode = "<"+keyName+">"+CommonFun.XMLCharTransfer(keyValue)+"</"+keyName+">";
            dataBuffer.append("\r\n" + lineNode);
        }

        return dataBuffer.toString();
    }

	/**
	 * 将sql参数数组转为paramset格式的xml，每行依次为name、type、tag、value
	 */
	public static String toStringFromSqlParam(String[][] optMapHash) {
        // A null array gives an empty string, while an empty array gives a declaration followed by
        // an empty <paramset></paramset>.
        if (optMapHash == null) 
           return "";

        StringBuffer buffer = new StringBuffer();
		buffer.append("<?xml version=\"1.0\"  encoding=\"GBK\"?>");
        buffer.append("<paramset>");
        // Every row must have at least four entries, in the order name, type, tag, value; a
        // shorter row throws out of this method because nothing here catches it.
        for (int i=0;i<optMapHash.length;i++) {
            buffer.append("\r\n<param");
            buffer.append(" name  = \""+CommonFun.XMLCharTransfer(optMapHash[i][0],true)+"\"");
            buffer.append(" type  = \""+CommonFun.XMLCharTransfer(optMapHash[i][1],true)+"\"");
            buffer.append(" tag   = \""+CommonFun.XMLCharTransfer(optMapHash[i][2],true)+"\"");
            buffer.append(" value = \""+CommonFun.XMLCharTransfer(optMapHash[i][3],true)+"\"");
            buffer.append(" />");
        }
        buffer.append("</paramset>");
        
        
        return buffer.toString();    
	}


    /**
     * 截取inXMLStr中nodeName节点内的内容，并在前面加上xml声明；
     * 参数为空或找不到节点时返回空串
     * @param nodeName
     * @param inXMLStr
     * @return
     */
    public static String TransferChildNodeXMLzs(String nodeName,String inXMLStr)
    {
        String strXML = "";
        StringBuffer bufXML = new StringBuffer();
        int endIndex;
        int beginIndex;
        String startNodeName="<"+nodeName+">";
        String endNodeName="</"+nodeName+">";

        if ( (inXMLStr == null) || (nodeName == null) )
            return "";
        // Only an exact "<name>" tag matches, so an opening tag carrying attributes is not found
        // and the result is empty.
        beginIndex = inXMLStr.indexOf(startNodeName);
        if ( beginIndex == -1)
            return "";
        // This finds the first closing tag. It must come after the opening tag, or substring
        // throws StringIndexOutOfBoundsException. With nested elements of the same name, the
        // content ends at the inner closing tag.
        endIndex = inXMLStr.indexOf(endNodeName);
        if ( endIndex == -1)
            return "";


        strXML = inXMLStr.substring(beginIndex+startNodeName.length(),endIndex);

        // The UTF-8 declaration here differs from the GBK declaration emitted by the toCallParam
        // methods.
        bufXML.append("<?xml version=\"1.0\"  encoding=\"UTF-8\"?>\r\n");
        bufXML.append(strXML);
        return bufXML.toString();
    }

    /**
     *  截取nodeName节点内的内容，返回的HashMap不会被填充
     * @param nodeName
     * @param inXMLStr
     * @return
     */
    public static HashMap TransferChildNodeXML(String nodeName,String inXMLStr)
    {
        HashMap hashMapReturn = new HashMap();
        String strXML = "";
        int endIndex;
        int beginIndex;
        String startNodeName="<"+nodeName+">";
        String endNodeName="</"+nodeName+">";

        if ( (inXMLStr == null) || (nodeName == null) )
            return hashMapReturn;
        // The same first-opening-tag and first-closing-tag search as TransferChildNodeXMLzs is
        // used here, including the requirement that the closing tag follow the opening one.
        beginIndex = inXMLStr.indexOf(startNodeName);
        if ( beginIndex == -1)
            return hashMapReturn;
        endIndex = inXMLStr.indexOf(endNodeName);
        if ( endIndex == -1)
            return hashMapReturn;

        strXML = inXMLStr.substring(beginIndex+startNodeName.length(),endIndex);
        StringBuffer bufXML = new StringBuffer();
        bufXML.append("<?xml version=\"1.0\"  encoding=\"UTF-8\"?>\r\n");
        bufXML.append(strXML);
            

        return hashMapReturn;
    }
}
