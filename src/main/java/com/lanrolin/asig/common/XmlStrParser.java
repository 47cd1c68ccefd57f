/*
 * Wraps a JDOM document with two cursors so callers can load XML from a string, file, Document or
 * Element, walk to nodes by backslash-separated paths, read text and attributes, add or edit
 * elements, and write the tree back out. Each open method sets rootElement and points both cursors
 * at it. After that, lookups move currentNodeList, the node used as parent for child searches and
 * whose same-name siblings are counted, and currentElement, the node that reads, setters and
 * appends act on. The navigation methods clear currentElement first, so after a failed lookup
 * reads return "" and writes return false. Each call depends on where earlier calls left the
 * cursors, so the order of calls matters.
 */
package com.lanrolin.asig.common;

import java.io.CharArrayReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * 解析XML的类.
 */
public class XmlStrParser
{
        /** 读文件错误. */
        public static final int ERR_NOFOUNDFILE = -1;
        /**
         * The loaded tree. It is set by open and openFromString, taken from the element's owner in
         * openFromElement, and read by getDocumentString and saveToFile.
         */
        private Document document = null;
        /**
         * Start of every absolute path in getNodeList. After openFromElement it is the given
         * element, which need not be the document root.
         */
        private Element rootElement = null;
        /**
         * Node that getters and setters act on and that appendElement adds to. It is cleared at
         * the start of each lookup and moved onto each newly appended child.
         */
        private Element currentElement = null;
        /**
         * Parent for child lookups and reference node for sibling counting in getTotalNode and
         * getElement. A path lookup that fails part way can leave it null.
         */
        private Element currentNodeList = null;

        public XmlStrParser()
        {
        }

        /**
         * The entity resolver answers every external entity or DTD request with an empty reader,
         * so referenced DTDs and entities are read as empty input and are not loaded from their
         * system ids.
         */
        private static SAXBuilder createBuilder()
        {
                SAXBuilder builder = new SAXBuilder();
                builder.setEntityResolver(new EntityResolver() {
                        public InputSource resolveEntity(String publicId, String systemId)
                        {
                                return new InputSource(new StringReader(""));
                        }
                });
                return builder;
        }

        /**
         * 从字符串读入.
         * @param inXmlString XML字符串.
         * @return 是否成功,0-成功;-1-字符串为null;-4-解析出错.
         */
        public int openFromString(String inXmlString)
        {
                // A null string is reported with the same -1 code that open uses for a missing
                // file.
                if(inXmlString == null){
                    MyLog.getInstance().log(AsigConstant.LOG_OPT_ERR,"readXmlStr fail,because inXmlString == null.");
                    return ERR_NOFOUNDFILE;
                }
                SAXBuilder builder = createBuilder();
                try
                {
                        // The string is fed as characters, so an encoding named in its XML
                        // declaration does not change how it is decoded.
                        document = builder.build(new CharArrayReader(inXmlString.toCharArray()));
                        rootElement = document.getRootElement();
                        // Both cursors start at the root, so absolute paths and child lookups work
                        // right after opening.
                        currentNodeList = rootElement;
                        currentElement = currentNodeList;
                }
                catch (JDOMException e1)
                {
                        MyLog.getInstance().log(AsigConstant.LOG_OPT_ERR, e1, "readXmlStr["+inXmlString+"] fail,JDOMException:");
                        // Parse errors and other errors both give -4 here, while open returns -2
                        // and -3 for them.
                        return -4;
                }
                catch (Exception e)
                {
                        MyLog.getInstance().log(AsigConstant.LOG_OPT_ERR, e, "readXmlStr["+inXmlString+"] fail,Exception:");
                        return -4;
                }
                return 0;
        }

        /**
         * 读入文件.
         * @param inReXmlFileName 文件名.
         * @return 是否成功,0-成功;-1-读文件出错,无法找到该文件;-2-JDOMException;-3-Exception.
         */
        public int open(String inReXmlFileName)
        {
                String xmlFileName;
                FileInputStream in;
                // The name is tried first exactly as given, which makes a relative name relative
                // to the working directory.
                xmlFileName = inReXmlFileName;
                try
                {
                        in = new FileInputStream(xmlFileName);
                }
                catch (FileNotFoundException e)
                {
                        //判断一下是不是从根目录下向下找
                        if(inReXmlFileName.indexOf(MyLog.getInstance().getRootPath())>=0) {
                                // If the name already contains the root path anywhere, a retry
                                // would add nothing, so this miss is final. Example: with root
                                // "/app/", "/app/cfg.xml" stops here, while "cfg.xml" is retried
                                // as "/app/cfg.xml".
                                MyLog.getInstance().log(AsigConstant.LOG_OPT_ERR, e, "readXMLFile(" + xmlFileName + ") fail,FileNotFoundException:");
                                return ERR_NOFOUNDFILE;
                        }else {
                                //	相对根目录
                                xmlFileName = MyLog.getInstance().getRootPath()
                                                + inReXmlFileName;
                                // On this second miss the prefixed name is logged, so the message
                                // shows the last path tried.
                                try {
                                        in = new FileInputStream(xmlFileName);
                                }
                                catch (FileNotFoundException e2) {
                                        MyLog.getInstance().log(AsigConstant.LOG_OPT_ERR, e2, "readXMLFile(" + xmlFileName + ") fail,FileNotFoundException:");
                                        return ERR_NOFOUNDFILE;
                                }
                        }
                }
                SAXBuilder builder = createBuilder();
                try
                {
                        // xmlFileName now holds whichever path opened, and it is used in the error
                        // messages below.
                        document = builder.build(in);
                        rootElement = document.getRootElement();
                        currentNodeList = rootElement;
                        currentElement = currentNodeList;
                }
                catch (JDOMException e1)
                {
                        MyLog.getInstance().log(AsigConstant.LOG_OPT_ERR, e1, "readXMLFile(" + xmlFileName + ") fail,JDOMException:");
                        return -2;
                }
                catch (Exception e)
                {
                        MyLog.getInstance().log(AsigConstant.LOG_OPT_ERR, e, "readXMLFile(" + xmlFileName + ") fail,Exception:");
                        return -3;
                }
                return 0;
        }


        /**
         * 从Document读入.
         * @param inDoc 文档.
         * @return 是否成功,0-成功;-1-文档为null;其他见openFromString.
         */
        public int openFromDocument(Document inDoc)
        {
                // document must be set first because getDocumentString serializes the field.
                // openFromString then parses that text into a new Document, so later edits through
                // this parser do not reach inDoc.
                if (inDoc != null){
                    document = inDoc;
                    return openFromString(getDocumentString());
                }else{
                    MyLog.getInstance().log(AsigConstant.LOG_OPT_ERR,"ERROR:openFromDocument(null)");
                    return ERR_NOFOUNDFILE;
                }
        }
        /**
         * The given element is used directly, not copied, so edits through this parser change the
         * caller's tree. getDocument is null for a detached element. A null argument throws
         * NullPointerException, after the cursors have already been set to null.
         */
        public void openFromElement(Element inElement) {
            rootElement = inElement;
            currentNodeList = rootElement;
            currentElement = currentNodeList;
            document=inElement.getDocument();

        }

        /**
         * 取得当前位置的值.
         * @param strNodeList
         * @return
         */
        public String getNodeValue(String strNodeList)
        {
                // An absolute lookup that moves both cursors. getTotalNode stands in for "the path
                // was found", because a failed lookup leaves currentElement null and the count 0.
                getNodeList(strNodeList);
                if(getTotalNode() > 0)
                {
                        // Only the element's own text is returned, untrimmed. Text inside its
                        // child elements is not included.
                        return getNodeValue();
                }
                // The same "" covers a missing path and an element with no text, so callers cannot
                // tell the two apart.
                return "";
        }
        /**
         * 取得当前位置值.
         * @return
         */
        public String getNodeValue()
        {
                String result;
                if(currentElement == null)
                {
                        return "";
                }
                result = currentElement.getText();
                if(result == null)
                {
                        result = "";
                }
                return result;
        }
        /**
         * 取得当前位置的属性值	(没有返回"")
         * 只能Element objE = getNodeList(strNodeList), objE.getAttribute("XXX");才是正确的使用方法
         * 因为如果不知道是否存在strNodeList,这个调用就会出错!
         * @param strNodeList
         * @param attrName
         * @return
         */
        public String getAttribute(String strNodeList, String attrName)
        {
                // Like getNodeValue(String), this is an absolute lookup that moves both cursors,
                // and getTotalNode confirms the path matched before the attribute is read.
                getNodeList(strNodeList);
                if(getTotalNode() > 0)
                {
                        return getAttribute(attrName);
                }
                return "";
        }
        /**
         * 取得当前位置的属性值	(没有返回"")
         * @param attrName
         * @return
         */
        public String getAttribute(	String attrName)
        {
                String result;
                if(currentElement == null)
                {
                        return "";
                }
                // getAttributeValue gives null for a missing attribute. It becomes "", so a
                // missing attribute and an empty one read the same.
                result = currentElement.getAttributeValue(attrName);
                if(result == null)
                {
                        result = "";
                }
                return result;
        }
        /**
         * 取得当前位置的名称.
         * @return
         */
        public String getNodeName()
        {
                String result;
                if(currentElement == null)
                {
                        return "";
                }
                result = currentElement.getName();
                if(result == null)
                {
                        result = "";
                }
                return result;
        }
        /**
         * 找下一级元素.
         * @param strNodeList 如strNodeList="\\TABLE\\ROW"或"\\TABLE\\ROW\\".
         * @return
         */
        public Element getChildNodeList(String strNodeList)
        {
                // Unlike getNodeList, this resolves the path relative to currentNodeList, not from
                // the root.
                String strName;
                String strSubChild;
                int nPos;
                Element parentE;
                // Cleared up front so that every early return leaves no current element.
                currentElement = null;
                if(strNodeList == null)
                {
                        return null;
                }
                if(strNodeList.equals(""))
                {
                        return null;
                }
                if(currentNodeList == null)
                {
                        return null;
                }
                // The path is normalized to end in a backslash and not start with one, so each
                // segment ends in a separator. Example: "\\TABLE\\ROW" becomes "TABLE\\ROW\\", the
                // loop takes TABLE and then ROW, and strName ends empty.
                strName = strNodeList;
                if(strNodeList.endsWith("\\") == false)
                {
                        strName += "\\";
                }
                if(strName.indexOf("\\") == 0)
                {
                        strName = strName.substring(1);
                }
                // The starting point is wherever the previous lookup left currentNodeList, so the
                // same path can give different results at different times.
                parentE = currentNodeList;
                nPos = strName.indexOf('\\');
                while(nPos > 0)
                {
                        strSubChild = strName.substring(0,nPos);
                        strName = strName.substring(nPos+1);
                        // Each step moves currentNodeList itself. On a missing segment it is left
                        // null, and relative lookups then return null until an absolute lookup or
                        // an open resets it.
                        currentNodeList = parentE.getChild(strSubChild);
                        if(currentNodeList == null)
                        {
                                return null;
                        }
                        parentE = currentNodeList;

                        nPos = strName.indexOf('\\');
                }
                // After normalization strName is empty here unless the loop stopped on an empty
                // segment. getChild takes the first child with the given name.
                if(strName.equals("") == false )
                {
                        currentNodeList = parentE.getChild(strName);
                }
                // Both cursors end on the last matched node, so getTotalNode and getElement then
                // work on its same-name siblings.
                currentElement = currentNodeList;
                return currentNodeList;
        }
        /**
         * Moves both cursors onto the first child of currentNodeList named nodeName whose attrName
         * equals attrValue. On a miss currentNodeList stays where it was and currentElement is
         * null.
         */
        public Element getChildNodeList(String nodeName, String attrName, String attrValue) {
            currentElement = getChildElement(nodeName,attrName,attrValue);
            if (currentElement != null)
            {
                currentNodeList = currentElement;
            }
            return currentElement;
        }
        /**
         * 定位节点位置.
         * @param nodeListName 相对于当前节点位置的子节点名,如strNodeList = "\\TABLE\\ROW"或"TABLE\\ROW",不能与当前节点重名
         * @return
         */
        public Element getNodeList(String nodeListName)
        {
                String strName;
                String strSubChild;
                int nPos;
                Element parentE;
                // Cleared up front, as in getChildNodeList, so every early return leaves no
                // current element.
                currentElement = null;
                if(nodeListName == null)
                {
                        return null;
                }
                if(nodeListName.equals(""))
                {
                        return null;
                }
                if(rootElement == null)
                {
                        return null;
                }
                // A lone backslash selects the root.
                if (nodeListName.equals("\\"))
                {
                        currentNodeList = rootElement;
                        currentElement = currentNodeList;
                        return currentNodeList;
                }
                strName = nodeListName;
                if(nodeListName.indexOf("\\") == 0)
                {
                        strName = nodeListName.substring(1);
                }

                nPos = strName.indexOf('\\');

                // A name with no inner separator can only be the root itself. "ROOT" or "\\ROOT"
                // matches a root named ROOT, and any other name returns null.
                if(nPos <= 0)
                {
                        //只有根节点
                        if(strName.equals(rootElement.getName()))
                        {
                                currentNodeList = rootElement;
                                currentElement = currentNodeList;
                                return currentNodeList;
                        }
                        return null;
                }
                strSubChild = strName.substring(0,nPos);
                strName = strName.substring(nPos+1);
                //返回箭头必须顶到根节点
                if(strSubChild.equals(rootElement.getName()) == false)
                {
                        // The first segment must be the root's own name. "\\TABLE\\ROW" fails
                        // unless the root is named TABLE.
                        return null;
                }
                currentNodeList = rootElement;
                parentE = rootElement;

                nPos = strName.indexOf('\\');
                // Trace for "\\ROOT\\TABLE\\ROW": strName starts as "TABLE\\ROW", the loop takes
                // TABLE, and "ROW" is resolved after the loop. With "\\ROOT\\TABLE\\" strName ends
                // empty and the lookup stops on TABLE.
                while(nPos >= 0)
                {
                        strSubChild = strName.substring(0,nPos);
                        strName = strName.substring(nPos+1);
                        // As in getChildNodeList, a missing segment leaves currentNodeList null.
                        currentNodeList = parentE.getChild(strSubChild);
                        if(currentNodeList == null)
                        {
                                return null;
                        }
                        parentE = currentNodeList;

                        nPos = strName.indexOf('\\');
                }
                if(strName.equals("") == false )
                {
                        currentNodeList = parentE.getChild(strName);
                }
                currentElement = currentNodeList;
                return currentNodeList;
        }

        /**
         * 取得节点个数.(下级节点同名的个数)
         * 必须现在定位该节点,并没有其他操作(如往该节点下面加入子节点),
         * 否则取得的current node无效.
         * @return
         */
        public  int getTotalNode()
        {
                try
                {
                        // Both cursors must be set. After a missed getElement or child lookup,
                        // currentElement is null and the count is 0 even when currentNodeList is
                        // valid.
                        if((currentNodeList == null) || (currentElement == null))
                        {
                                return 0;
                        }
                        Element parentE;
                        Element elem;
                        int count = 0;
                        // A detached node, or the root (whose parent is the Document), has no
                        // same-name siblings to count, so it counts as one.
                        if(currentNodeList.getParent() == null)
                        {
                                return 1;
                        }
                        try
                        {
                                if((currentNodeList.getParent() instanceof Element) == false)
                                {
                                        return 1;
                                }
                                parentE = (Element) currentNodeList.getParent();
                        }
                        catch (Exception e1)
                        {
                                e1.printStackTrace();
                                return 1;
                        }

                        // Counts the parent's child elements that share currentNodeList's name.
                        // Example: a parent holding ROW, COL, ROW, ROW with the cursor on any ROW
                        // gives 3. The name comes from currentNodeList, not from currentElement.
                        List list = parentE.getChildren();

                        for(int i=0; i<list.size(); i++){
                                elem = (Element)list.get(i);
                                if(elem.getName().equals(currentNodeList.getName()))
                                           count ++;

                        }
                        return count;
                }
                catch (Exception e)
                {
                        // The log carries the whole serialized document, and the count falls back
                        // to 0.
                        MyLog.getInstance().log(AsigConstant.LOG_OPT_ERR,"getTotalNode Exception,document is {"+getDocumentString()+"}");
                        e.printStackTrace();
                        return 0;
                }
        }
        /**
         * 取当前元素下面所有子节点的个数.
         * @return
         */
        public int getTotalChildNode()
        {
                // Counts every direct child element of currentNodeList, whatever its name.
                if(currentNodeList == null)
                {
                        return 0;
                }
                if(currentNodeList.getChildren() == null)
                {
                        return 0;
                }
                return currentNodeList.getChildren().size();
        }
        /**
         * 获得第nIndex个节点,当前位置也移动到该节点.
         * @param nIndex 编号.
         * @return
         */
        public Element getElement(int nIndex)
        {
                Element parentE;
                Element elem;
                int count = 0;
                currentElement = null;
                if (currentNodeList == null)
                {
                        return null;
                }
                // The root, whose parent is the Document, or a detached node is treated as a list
                // of one, so only index 0 returns it.
                if ((currentNodeList.getParent() instanceof Element) == false)
                {
                        //根节点只有一个
                        currentElement = (nIndex == 0) ? currentNodeList : null;
                        return currentElement;
                }
                parentE = (Element) currentNodeList.getParent();
                if (parentE == null)
                {
                        return null;
                }

                List list = parentE.getChildren();

                // Scans the parent's children in document order and counts only those named like
                // currentNodeList. Example: children ROW, COL, ROW with nIndex 1 return the second
                // ROW. Only currentElement moves, so calls with rising indexes step through the
                // same list, and a negative index returns null.
                for(int i=0; i<list.size(); i++){
                   elem = (Element)list.get(i);

                   if(elem.getName().equals(currentNodeList.getName()))
                   {
                           //返回第nIndex个
                           if(count == nIndex)
                           {
                                   currentElement = elem;
                                   return currentElement;
                           }
                           count ++;
                   }
                }

                return null;
        }
        /**
         * 根据元素名取下级点(节点,不是值).
         * @param name 元素名.
         * @return 返回节点位置.
         */
        public Element getChildNode(String name)
        {
                // Searches the direct children of currentNodeList and moves only currentElement,
                // so getChildNodeValue can read the match next.
                return getChildElement(name);
        }
        /**
         * 根据属性值定位.
         * @param nodeName 子节点名
         * @param attrName 节点属性名
         * @param attrValue 节点属性值
         * @return 返回节点
         */
        public Element getChildNode(String nodeName, String attrName, String attrValue) {
                return getChildElement(nodeName,attrName,attrValue);
        }

        /**
         * 根据次序取下级点(节点,不是值).
         * @param	index:for example:0 for first and 1 for second etc.
         * @return 返回节点位置.
         */
        public Element getChildNode(int index)
        {
                return getChildElement(index);
        }
        /**
         * 根据次序定位子节点.
         * @param intOrder 次序
         * @return 返回元素
         */
        public Element getChildElement(int intOrder)
        {
                Element parentE;
                Iterator iter;
                Element elem;
                int count = 0;
                currentElement = null;
                if(currentNodeList == null)
                {
                        return null;
                }
                parentE= currentNodeList;

                // Counts every child element, whatever its name, from zero. Example: children A,
                // B, C with intOrder 2 give C. An index past the end, or a negative one, returns
                // null. currentNodeList does not move, so successive calls index the same parent.
                iter = parentE.getChildren().iterator();

                while (iter.hasNext())
                {
                        elem = (Element) iter.next();
                        //返回第nIndex个
                        if(count == intOrder)
                        {
                                currentElement = elem;
                                return currentElement;
                        }
                        count ++;
                }
                return null;
        }

        /**
         * 取子节点.
         * @param name	名称.
         * @return 	找到的子节点,不存在返回null.
         */
        public Element getChildElement(String name)
        {
                Element parentE;
                Iterator iter;
                Element elem;
                currentElement = null;
                if(currentNodeList == null)
                {
                        return null;
                }
                parentE = currentNodeList;

                iter = parentE.getChildren().iterator();
                while (iter.hasNext())
                {
                        elem = (Element) iter.next();
                        // The first child in document order whose name is exactly equal wins.
                        // Later children with the same name are not reached by this method.
                        if(elem.getName().equals(name))
                        {
                                currentElement = elem;
                                return currentElement;
                        }
                }
                return null;
        }
        /**
         * 根据属性值定位子节点如:<JAVA item1 item2 />
         * @param nodeName	当前节点的下级节点名
         * @param attrName 	下级节点的属性名
         * @param attrValue 	下级节点的属性值
         * @return 返回节点位置.
         */
        public Element getChildElement(String nodeName, String attrName, String attrValue)
        {
                Element parentE;
                Iterator iter;
                String strVal;
                Element elem;
                currentElement = null;
                if(currentNodeList == null)
                {
                        return null;
                }
                parentE = currentNodeList;

                iter = parentE.getChildren().iterator();
                while (iter.hasNext())
                {
                        elem = (Element) iter.next();
                        // Children without the attribute are skipped, and the first full match
                        // wins. A null attrValue never matches, because equals(null) is false.
                        if(elem.getName().equals(nodeName))
                        {
                                strVal = elem.getAttributeValue(attrName);
                                if (strVal != null)
                                {
                                        if (strVal.equals(attrValue))
                                        {
                                                currentElement = elem;
                                                return currentElement;
                                        }
                                }
                        }
                }
                return null;
        }

        /**
         * 将当前元素的子节点及其值转成HashMap 递归.
         * @param inParentElement 父节点
         * @param inHashMap 需要接入的map
         * @return 返回map
         */
        public HashMap getHashMap(Element inParentElement,HashMap inHashMap)
        {
                Element parentE;
                Iterator iter;
                Object ob;
                HashMap hmTmp;

                // inParentElement takes priority. When it is null the walk starts at
                // currentNodeList, and null is returned only when both are missing.
                if (currentNodeList == null && inParentElement == null)
                {
                        return null;
                }
                parentE = inParentElement;
                if (parentE == null)
                {
                        parentE = currentNodeList;
                }

                // A child with no sub-elements maps its name to its text. A child with
                // sub-elements maps to a nested HashMap built by recursion. A later sibling
                // overwrites an earlier one with the same name: <A><B>1</B><B>2</B></A> read at A
                // gives {B=2}. inHashMap must be non-null whenever the start node has children.
                iter = parentE.getChildren().iterator();
                while (iter.hasNext())
                {
                        ob = iter.next();
                        if (ob instanceof Element)
                        {
                                if (((Element)ob).getChildren().size() > 0)
                                {
                                        hmTmp = new HashMap();
                                        getHashMap((Element)ob,hmTmp);
                                        inHashMap.put(((Element)ob).getName(),hmTmp);
                                }
                                else
                                {
                                        inHashMap.put(((Element)ob).getName(),((Element)ob).getText());
                                }
                        }
                }

                // The map passed in is filled in place and returned, so the caller can use either
                // reference.
                return inHashMap;
        }

		/**
		 * 将当前元素的子节点及其值转成HashTable 递归.
		 * @param inParentElement 父节点
		 * @param inHTable 需要接入的Hashtable
		 * @return 返回map
		 */
		public Hashtable getHashtable(Element inParentElement,Hashtable inHTable)
		{
				Element parentE;
				Iterator iter;
				Object ob;
				Hashtable htTmp;

				if (currentNodeList == null && inParentElement == null)
				{
						return null;
				}

                // Unlike getHashMap, a null table is rejected before any walking.
                if(inHTable == null)
                {
                        return null;
                }
				parentE = inParentElement;
				if (parentE == null)
				{
						parentE = currentNodeList;
				}

				// Same walk and overwrite rule as getHashMap, with Hashtable nodes at each nested
				// level.
				iter = parentE.getChildren().iterator();
				while (iter.hasNext())
				{
						ob = iter.next();
						if (ob instanceof Element)
						{
								if (((Element)ob).getChildren().size() > 0)
								{
										htTmp = new Hashtable();
										getHashtable((Element)ob,htTmp);
										inHTable.put(((Element)ob).getName(),htTmp);
								}
								else
								{
										inHTable.put(((Element)ob).getName(),((Element)ob).getText());
								}
						}
				}

				return inHTable;
		}


        /**
         * 获取当前元素（对于select,指当前节点）
         * @return
         */
        public Element getCurrentElement()
        {
                return currentElement;
        }
        /**
         * 取得当前节点
         * @return
         */
        public Element getCurrentNodeList()
        {
                return currentNodeList;
        }

        /**
         * 给根元素.
         * @return Element
         */
        public Element getRootElement()
        {
                // After openFromElement this is the given element, not necessarily the document's
                // root.
                return rootElement;
        }

        /**
         *
         * @return Dom
         */
        public Document getDocument()
        {
                return document;
        }

        /**
         * 产生子节点，可以根据当前节点直接产生一个子节点.
         * 一般都是先定位，再新建加在当前父节点之下
         * 1 第一个元素
         * 		1.1 第二级元素
         * 				1.1.1 第三级元素
         * 		1.2 第二级元素
         * 		...
         * 		1.2.1 第三级元素
         * 当前为1.2, 如果在其下创建元素,应该在1.2.2 而不是1.2.1
         * 每次创建前,如果要在某元素下创建孩子,必须先定位到该元素,
         * 创建后会从所有元素下,移动到当前孩子下面,以便以后创建孩子时,
         * 还是在这个孩子下面,而不是父元素下插入...
         *
         * @param name 如果该名称已存在(无论它的值是什么),则会加至同名之后.例如当前如以是1.1,创建一个1.2,
         * 则1.2和1.1平级的,在所有元素下面.
         * @return 如果成功返回true.
         */
        public boolean createChildNode(String name) {
           return appendNewChild(name,null);
        }
        /**
         * 建立一个孩子节点
         * @param name 元素名
         * @param oldXmlFile 配置文件名
         * 方法与createChildNode(String name)相同
         * @return
         */
        private boolean appendNewChild(String name,String oldXmlFile) {
                // Only currentNodeList is checked here. appendElement also needs currentElement,
                // so after a failed lookup nothing is added and false is returned.
                if(currentNodeList == null)
                {
                        return false;
                }
                // The new empty element goes through appendElement, which attaches a copy rather
                // than this instance.
                return appendElement(new Element(name),oldXmlFile);
        }


        /**
         * 建立一个孩子节点.
         * @param inElement 要添加的元素.
         */
        public boolean addChildNode(Element inElement)
        {
                return appendElement(inElement,null);
        }

        /**
         * @param inElement 要添加的元素
         * @param oldXmlFile 原文件名
         * @return
         */
        private boolean appendElement(Element inElement,String oldXmlFile) {
                // All three must be set. The new child goes under currentElement, not under
                // currentNodeList.
                if((currentNodeList == null) || (currentElement == null) || inElement == null)
                {
                        return false;
                }
                // Builds a shallow copy. The name, the attributes and getValue, which in JDOM is
                // the text of the element and all its descendants run together, are carried over.
                // Child elements and any namespace are not. Example: <A x="1">hi<B>yo</B></A> is
                // added as <A x="1">hiyo</A>.
                String name = inElement.getName();
                String value = inElement.getValue();
                Element e = new Element(name);
                e.setText(value);
                if(inElement.getAttributes()!=null){
                        for (Iterator it = inElement.getAttributes().iterator(); it.hasNext();) {
                                Attribute element = (Attribute) it.next();
                                e.setAttribute(element.getName(),element.getValue());
                        }
                }
                // The source file name is stamped as an extra attribute only when a non-empty name
                // is passed, as importElementTree does for joinXmlFile.
                if(oldXmlFile != null && (!oldXmlFile.equals(""))) e.setAttribute("oldXmlFile",oldXmlFile);
                // The copy is attached, so inElement stays where it was, and currentNodeList does
                // not move.
                currentElement.addContent(e);
                //移到新建的孩子节点下面
                currentElement = e;
                // Consecutive appends nest. From ROW, createChildNode("A") and then
                // createChildNode("B") give ROW/A/B, so adding siblings needs a fresh lookup of
                // ROW in between.
                return true;
        }


        /**
         * 在Xml文件中加一个Xml文件.
         * @param path
         * @param fileName 相对xmlRootPath的文件名
         * @param isSaveOldXmlFileName 是否保留旧文件名到元素oldXmlFile属性中
         */

        public void joinXmlFile(String path, String fileName ,boolean isSaveOldXmlFileName)
        {
                if((fileName == null)||(fileName.equals("")))
                {
                        return;
                }
                // The file is loaded into a separate parser, so a load failure leaves this
                // parser's document and cursors untouched.
                XmlStrParser fileParser=new XmlStrParser();
                String fullFileName;
                int flag;
                // The root-prefixed name is tried first. On -1 the bare name is tried, and open
                // may prefix it with the root path again if it is not found as given.
                fullFileName= MyLog.getInstance().getRootPath()+fileName;
                flag= fileParser.open(fullFileName);
                if (flag==ERR_NOFOUNDFILE){
                        //	没找到
                        flag=fileParser.open(fileName);
                }
                // Any failure, including a parse error, ends the join without a report to the
                // caller.
                if (flag<0) return ;
                if(isSaveOldXmlFileName){
                        // Right after open, fileParser's current element is its root, so the whole
                        // file tree is imported. path must be an absolute getNodeList path that
                        // starts with this document's root name.
                        importElementTree(path,fileParser.getCurrentElement(),fileName);
                }else{
                        importElementTree(path,fileParser.getCurrentElement(),"");
                }
                return;
        }
        /**
         * 将节点添加到path指定的位置
         * @param path 这里每次都要先定位到jdom中某个节点名.
         * @param e        要添加的元素，会把子节点都带来.
         * @param oldXmlFile        旧文件名,如果有,每一个节点就都会加上属性文件名oldXmlFile
         */
        private void importElementTree(String path, Element e,String oldXmlFile) {
                Element existing,elem;
                int i,childCount;
                String childPath,childName;

                if((rootElement == null)||(e == null)||(path == null))
                {
                        return;
                }

                // Locating path moves both cursors onto the target, so a leaf can be appended
                // under it directly.
                elem=getNodeList(path);
                if (elem==null) return;
                if (path.equals("\\")){
                        path="\\";
                }else{
                        // A trailing separator is added so that childPath joins path and the child
                        // name correctly.
                        if (path.endsWith("\\")==false) path=path+"\\";
                }


                // A leaf is copied with its text and attributes under path, even if a child with
                // that name already exists, so joining the same file twice duplicates leaves.
                if ((e.getChildren()==null)||(e.getChildren().size()<=0)){
                        appendElement(e,oldXmlFile);
                        return;
                }
                //有孩子
                childName= e.getName();
                childPath = path+childName;
                // A branch is merged. If path already has a child with this name, the first such
                // child is reused and no new one is made.
                existing = getNodeList(childPath);

                if (existing==null){
                        //没有这级:
                        elem=getNodeList(path);
                        appendNewChild(childName,oldXmlFile);
                }
                childCount= e.getChildren().size();
                // Each child is imported under childPath by recursion. Example: with root CFG,
                // importing <DB><URL>x</URL><USER>y</USER></DB> at "\\CFG" creates or reuses
                // CFG/DB and appends URL and USER under it.
                for(i=0;i<childCount;i++){
                        elem=(Element)e.getChildren().get(i);
                        importElementTree(childPath,elem,oldXmlFile);
                }
        }
        /**
         *	set 属性值
         * @param name
         * @param value
         */
        public boolean setAttrValue(String name,String value){
                if(currentElement == null)
                {
                        return false;
                }
                // Acts on currentElement, so after getChildNode or getElement it writes to the
                // node that was found. An attribute with the same name is replaced.
                currentElement.setAttribute(name,value);
                return true;
        }
        /**
         * set 节点值
         * @param value
         * @return
         */
        public boolean setNodeText(String value){
                if(currentElement == null)
                {
                        return false;
                }
                // setText replaces all content of the element, including its child elements.
                currentElement.setText(value);
                return true;
        }

        /**
         * 如果是一级子节点(split="\\ROOT\\ELEM1"层层往上找),则可以设置值,
         * 否则如果是\\ROOT\\elem1\\elem2为孩子的孩子,则会操作当前节点出错
         */
        public boolean setChildText(String strChildName,String value){
                if((currentNodeList == null) && (currentElement == null))
                {
                        return false;
                }
                if(currentElement == null) return false;
                // Only the first direct child of currentElement with this name is matched, and a
                // missing one is created with value as its text. Example: at ROW,
                // setChildText("NAME","x") called twice leaves one NAME whose text is x.
                Element cc = currentElement.getChild(strChildName);
                if (cc==null) {
                        currentElement.addContent(new Element(strChildName).addContent(value));
                        return true;
                }else {
                        cc.setText(value);
                        return true;
                }
        }

        /**
         *	获取文档字串
         * @return
         */
        public String getDocumentString(){
                return getDocumentString(null);
        }

        /**
         * 获取文档字串（指定以什么编码来获取）
         * @param encode
         * @return
         */
        public String getDocumentString(String encode) {
        	// An unloaded parser gives "", the same result as a serialization failure.
        	if (document==null) return "";
            XMLOutputter out=new XMLOutputter();	

            try
            {
	            // With an encoding, the raw format is used with that encoding declared, no
	            // indentation and CRLF line ends. Without one, the outputter's default format
	            // applies. Since the result is a String, the named encoding appears in the
	            // declaration and is not turned into bytes.
	            if (encode!=null&&!encode.equals("")){
		            Format mFormat=Format.getRawFormat();
		            mFormat.setEncoding(encode);
		            mFormat.setIndent("");
		            mFormat.setLineSeparator("\r\n");
		            out.setFormat(mFormat);
	            }

	            return out.outputString(document);
            }
            catch( Exception e)
            {
                e.printStackTrace();            	
                return "";            	
            }
        }
        public boolean saveToFile(String path)
        {
                // Becomes true only after the whole document has been written and the writer
                // closed.
                boolean retStatus=false;
                String indent=" ";
                if (document==null) return false;
                try{
                    XMLOutputter out=new XMLOutputter();
                    Format mFormat=Format.getRawFormat();
                    // The declared encoding and the writer's charset are both gb2312, so the
                    // header matches the bytes written. Output uses a one-space indent and LF line
                    // ends.
                    mFormat.setEncoding("gb2312");
                    mFormat.setIndent(indent);
                    mFormat.setLineSeparator("\n");
                    out.setFormat(mFormat);
                    Writer writer= new OutputStreamWriter(new FileOutputStream(path), "gb2312");
                    out.output(document,writer);
                    //Close the file
                    writer.close();
                    retStatus=true;
                }catch (IOException e){}
                // An IOException, including a path that cannot be opened for writing, leaves the
                // result false.
                return retStatus;
        }
        /**
         * 根据属性名获取当前节点的属性值.
         * @param attrName 属性名.
         * @return 属性值.
         */
        public String getKey(String attrName)
        {
                // Reads from currentElement, not from currentNodeList.
                return getAttribute(attrName);
        }
        /**
         * get a sub node'value
         * @param name
         * @return
         */
        public String getChildNodeValue(String name)
        {
                // Moves currentElement onto the first child with this name and leaves
                // currentNodeList in place. A missing child gives "" and leaves currentElement
                // null.
                getChildNode(name);
                return getNodeValue();
        }
        /**
         * get a node's value,it's sub node have a attribute name
         * @param name
         * @param attrName
         * @param attrValue
         * @return
         */
        public String getChildNodeValue(String name,String attrName,String attrValue)
        {
                // Same as the name form, but the child must also carry attrName equal to
                // attrValue.
                getChildNode(name,attrName,attrValue);
                return getNodeValue();
        }
        /**
         *
         * @param index
         * @return
         */
        public String getChildNodeValue(int index)
        {
                // The index counts every child element from zero, whatever its name. An index out
                // of range gives "".
                getChildNode(index);
                return getNodeValue();
        }
}
