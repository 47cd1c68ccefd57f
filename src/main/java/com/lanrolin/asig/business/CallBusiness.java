/*
 * Runs a configured business bean for one platform request. execute looks up the <access> node
 * whose code matches baseParam's access code in the config document, and caches its bean class
 * name and a parser over that node. It then creates the bean, passes it the map built by
 * buildParamMap, and hands the bean's result to setBoOutParam, which subclasses override.
 * buildParamMap copies request parameters by name. When the access node names a pivotal parameter,
 * that parameter's value instead picks a paramMap whose numbered entries rename the split items of
 * one list field and supply defaults.
 */
package com.lanrolin.asig.business;

import com.lanrolin.asig.common.AsigConstant;
import com.lanrolin.asig.common.CommonFun;
import com.lanrolin.asig.common.XmlStrParser;
import com.lanrolin.asig.database.DbOptProxy;
import com.lanrolin.asig.main.BaseOperation;
import com.lanrolin.ccatsida.common.database.ResultWrap;
import com.lanrolin.ccatsida.common.exception.ApplicationException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/*
 * Business 类
 */
public class CallBusiness extends BaseOperation {

	// Bean 类的类名
	private String beanClassName = "";
	// config.xml 中对应于当前系统的 access_code 的那一部分
	private XmlStrParser accessConfigParser = null;
	// Service 函数名字
	private String functionName = "";

	/**
	 * 执行请求的函数
	 * 
	 * @param interfaceName 接口名称
	 */
	@SuppressWarnings("rawtypes")
	@Override
	protected Map execute(String interfaceName) {

		// A null interface name keeps the function name left from an earlier call on this
		// instance.
		if (interfaceName != null) {
			functionName = interfaceName;
		}

		// 确定 beanClassName 和 accessConfigParser，如果出错则记入错误日志
		int retCd = 0;

		// The config is read only while no bean class is cached, so the access node and bean name
		// are looked up once per instance and then reused; a lookup that leaves the name empty is
		// repeated on the next call.
		if (beanClassName.equals("")) {
			// 打开 config.xml 文档
			XmlStrParser cfgParser = new XmlStrParser();
			cfgParser.openFromDocument(baseParam.getCfgDocument());
			// 跳转到 root 节点
			cfgParser.getNodeList("root");
			int i = cfgParser.getTotalNode();
			if (i <= 0) {
				// 未找到 root 节点
				retCd = AsigConstant.R_ERRORCONFIG;
			} else {
				// 根据 baseParam中的 accessCode 查找 access 节点
				String accessCode = baseParam.getAccessCode();
				// getChildNode moves the parser to the <access> child whose code attribute equals
				// the access code; a node count of zero afterwards means no such entry.
				cfgParser.getChildNode("access", "code", accessCode);
				i = cfgParser.getTotalNode();
				if (i <= 0) {
					// 未找到 accesscode 节点
					retCd = AsigConstant.R_ERRORCONFIG;
				} else {
					// A separate parser rooted at the matched access element lets buildParamMap
					// navigate that block without touching the whole config document.
					accessConfigParser = new XmlStrParser();
					accessConfigParser.openFromElement(cfgParser
							.getCurrentElement());

					beanClassName = cfgParser.getKey("javaBean");
				}
			}
		}

		// 如果出错则记入错误日志
		if (retCd != 0) {
			// Config errors return null, unlike bean failures below, which still produce a map.
			appendErrorMessage(AsigConstant.getErrorDec(retCd));
			return null;
		}

		// 生成 Bean 实例
		IPublishBo businessObject = null;
		try {
			// A new bean is created on every call through its public no-argument constructor, and
			// the class must implement IPublishBo for the cast to succeed.
			businessObject = (IPublishBo) Class.forName(beanClassName)
					.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		// Reached after any of the three reflection exceptions, which were only printed, so the
		// failure is logged here as a config error.
		if (businessObject == null) {
			// 如果 Bean 对象不存在，则记日志
			appendErrorMessage(AsigConstant.getErrorDec(AsigConstant.R_ERRORCONFIG));
			return null;
		}

		Map paramMap = buildParamMap(); // 设置入口参数

		// 执行业务 bean
		Map resultDoc = null;
		try {
			resultDoc = businessObject.executeBo(paramMap);
			// A null bean result becomes an empty map so that setBoOutParam can iterate it.
			if(null==resultDoc) {
				resultDoc = new HashMap();
			}
		} catch (ApplicationException e) {
			// Bean exceptions do not propagate: their text is returned under the key
			// ApplicationException or exception and still passes through setBoOutParam.
			e.printStackTrace();
			resultDoc = new HashMap();
			resultDoc.put("ApplicationException", e.toString());
		} catch (Exception e) {
			e.printStackTrace();
			resultDoc = new HashMap();
			resultDoc.put("exception", e.toString());
		}
		
		//设置出口参数
		return setBoOutParam(resultDoc);
	}

	// 虚拟函数

	/*
	 * 设置出口参数
	 * 需要子类重载
	 * 
	 */
	@SuppressWarnings("rawtypes")
	protected Map setBoOutParam(Map map) {
		// Builds a new map in which values other than ResultWrap pass through unchanged, and each
		// ResultWrap becomes an XML string in a StringBuffer under the same key.
		HashMap<Object, Object> resultDoc = new HashMap<Object, Object>();

		Iterator outKey = map.keySet().iterator();
		while (outKey.hasNext()) {
			String key = outKey.next().toString();
			String outItems = "";
			StringBuffer tmpStr = new StringBuffer();
			try {
				if (!(map.get(key) instanceof ResultWrap)) {
					resultDoc.put(key, map.get(key));
					continue;
				}
				ResultWrap rw = (ResultWrap) map.get(key);
				// For a key such as RESULTSET_orders the rows are rendered under the name orders,
				// while the output key keeps its prefix.
				if ((key.indexOf("RESULTSET_") == 0)) {
					outItems = "<?xml version=\"1.0\"  encoding=\"GBK\"?>\n"
							+ DbOptProxy.setResultRow(
									key.substring("RESULTSET_".length()), rw);
				}else{
					outItems = "<?xml version=\"1.0\"  encoding=\"GBK\"?>\n"
							+ DbOptProxy.setResultRow(key, rw);
				}
			} catch (Exception e) {
				// After a failure outItems is still empty, so the key is stored with an empty
				// StringBuffer.
				log(AsigConstant.LOG_OPT_ERR, "resultDoc.get(" + key + ") Exception." + e.toString());
				e.printStackTrace();
			}

			tmpStr.append(outItems);
			 
			resultDoc.put(key, tmpStr);
		}
		return resultDoc;
	}

	/**
	 * Returns the Properties unless some request value is a HashMap, in which case it returns the
	 * parallel HashMap; both receive functionName and every string entry.
	 */
	private Map buildParamMap() {
		//是否使用了 paramMap 配置
		boolean isUsedParamMap = false;
		
		//得到解析后的 平台入口参数
		HashMap paramDoc = (HashMap)getCurrentlyParamDoc();
		
		Properties tmpProp = new Properties();
		HashMap resultMap = new HashMap();
		
		// 在 Properties 和 Map 中都放置 functionName
		tmpProp.put("functionName", functionName);
		resultMap.put("functionName", functionName);
		
		// 如果 接收的参数为空，则直接返回
		if (paramDoc == null) {
			// With no parsed request, the bean gets only functionName.
			return tmpProp;
		}

		// 下一层节点的指针 
		XmlStrParser paramMapParser = null;
		
		//基准参数 ( 看 config ，如果有，就以它的值作为选择，从 config 中取实际的 value 和 property name )
		String pivotalParameter = "";
		String listSeparator = "";
		String pivotalParameterName = "";
		String pivotalParameterValue = "";
		String pivotalParamName = "";
		
		// 解析本功能的具体配置块
		accessConfigParser.getNodeList("access");
		if (accessConfigParser.getTotalNode() > 0) {
			//得到 基准参数 ( 看 config ，如果有，就以它的值作为选择，从 config 中取实际的 value 和 property name )
			pivotalParameter = accessConfigParser.getKey("pivotalParameter");
			
			pivotalParameterName = accessConfigParser.getKey("pivotalParameterName");
			// The pivot's value is handed to the bean under pivotalParameterName, which falls back
			// to the pivot's own name.
			if(pivotalParameterName.equals("")) pivotalParameterName = pivotalParameter;
			
			//得到 分隔符 (在参数节点上，允许存在多值的情况)
			listSeparator = accessConfigParser.getKey("listSeparator");
		    
			//重新将 节点 移动回来到 <access>
		    accessConfigParser.getNodeList("access");
		}
		
		// 清除 没有用处的 基准参数
		if (!pivotalParameter.equals("")) {
			// A configured pivot that the request does not carry is dropped, so every parameter is
			// copied by its own name.
			if(paramDoc.get(pivotalParameter)==null) {
				pivotalParameter = "";
			}
		}
		
		//如果存在基准参数，不可以直接进行转换
		try {
			if (!pivotalParameter.equals("")) {
				if (paramDoc.get(pivotalParameter) instanceof StringBuffer) {
					pivotalParameterValue = ((StringBuffer) paramDoc
							.get(pivotalParameter)).toString();
				} else if (paramDoc.get(pivotalParameter) instanceof String) {
					pivotalParameterValue = (String) paramDoc
							.get(pivotalParameter);
				}

				// 确定匹配的 基准参数 ，获得 paramMap 配置
				// 活动到paramMap结点的等价结点（未找到匹配节点时抛出异常）
				paramMapParser = new XmlStrParser();
				// Selects the child element named after the pivot whose value attribute equals the
				// request's value, e.g. <cmd value="query"> for cmd=query, then moves to its
				// paramMap.
				paramMapParser.openFromElement(accessConfigParser.getChildNode(
						pivotalParameter, "value", pivotalParameterValue));
				paramMapParser.getNodeList(pivotalParameter + "\\paramMap");

				//将基准参数放置到 Properties 中
				tmpProp.put(pivotalParameterName, pivotalParameterValue);
				tmpProp.setProperty(pivotalParameterName, pivotalParameterValue);
				resultMap.put(pivotalParameterName, pivotalParameterValue);

				//是否有该参数配置项
				pivotalParamName = paramMapParser.getAttribute("name");
				
				// Without a name attribute on paramMap no field is split, and clearing the pivot
				// makes the loop below also copy the pivot field under its own name.
				if (pivotalParamName.equals("")) {
					pivotalParameter = "";
				}
			}
		} catch (Exception e) {
			// Any failure here, including a missing matching node, clears the pivot, so the
			// request is copied by name and no defaults are added.
			log(AsigConstant.LOG_DEBUG, "paramDoc.get(" + pivotalParameter + ") Exception."
					+ e.toString());
			pivotalParameter = "";
			e.printStackTrace();
		} 

		//得到 paramMap 配置项的个数
		int tcn = paramMapParser == null ? 0 : paramMapParser.getTotalChildNode(); 

		//从 配置的排位值是从 1 开始的
		int paramIndex=0;
        
		//循环取所有的解析出来的 平台接口的入口参数
		//每取到一个接口参数都要去检测是否存在可用的配置，如果可用，则都需要放置到 Properties 中，做为 Service 接入需要
		Iterator itemKey = paramDoc.keySet().iterator();
		while (itemKey.hasNext()) {
			String key = itemKey.next().toString();
			String inItem = "";
			
			//如果这个平台参数项已经是基准参数项，则什么也不要放置
			if(pivotalParameter.equals(key)) {
			    // The pivot's value was already stored under pivotalParameterName above.
			    continue;
			}

			try {
				// Values that are not a StringBuffer, String or HashMap are passed on as empty
				// strings.
				if (paramDoc.get(key) instanceof StringBuffer) {
					inItem = ((StringBuffer) paramDoc.get(key)).toString();
				} else if (paramDoc.get(key) instanceof String) {
					inItem = (String) paramDoc.get(key);
				} else if (paramDoc.get(key) instanceof HashMap){//如果是 Map，直接放到 RetMap中
					// A nested HashMap switches the result to resultMap, which can hold it, and
					// also suppresses the default filling after the loop.
					isUsedParamMap = true;
					resultMap.put(key, paramDoc.get(key));
					continue;
				}
				
			} catch (Exception e) {
				inItem = "";
				log(AsigConstant.LOG_DEBUG, "paramDoc.get(" + key + ") Exception." + e.toString());
				e.printStackTrace();
			} 

			// 将指定的参数按配置项名字进行声明
			if (pivotalParameter.equals("") || !pivotalParamName.equals(key)) {
				// 以原名称放置
				tmpProp.put(key, inItem);
				tmpProp.setProperty(key, inItem);
				resultMap.put(key, inItem);
				
				continue;
			}
			
			//存在基准参数的情况下，本入口参数是基准参数， inItem 参数已经是基准了，需要进行转换
			StringTokenizer st = new StringTokenizer(inItem, listSeparator);
			while (st.hasMoreElements()) {
				String indexItem = st.nextToken();
				//如果有配置，就需要以配置项的排位值寻找该位置的定义.如果没有找到就忽略
				paramIndex++;
				if (tcn > 0) {
					//在paramMap结点的等价结点 中定位当前值的配置值
					if (paramMapParser.getChildNode(
							"param", "id", CommonFun.toString(paramIndex)) != null) {
						// A token whose id has no matching param element is dropped.
						String inParameter = paramMapParser.getKey("name");
						if (indexItem.equals("") || indexItem.equals(" ")) {
							indexItem = paramMapParser.getKey("default");
						}

						tmpProp.put(inParameter, indexItem);
						tmpProp.setProperty(inParameter, indexItem);
						resultMap.put(inParameter, indexItem);
					}
				}
			}
		}
		
		//对于没有放置下的参数，也要按配置初始值放置，作为默认值给用户
		if(!isUsedParamMap && !pivotalParameter.equals("")) {
			// Continuing the example with four param entries, id 4 is still unset and receives its
			// default; entries with an empty name are skipped.
			while (paramIndex + 1 <= tcn && paramMapParser != null) {
				paramIndex++;
				
				//在paramMap结点的等价结点 中定位当前值的配置值
				String inParameter = "";
				if (paramMapParser.getChildNode("param", "id", CommonFun.toString(paramIndex)) != null) {
					inParameter = paramMapParser.getKey("name");
					if(!inParameter.equals("")) {
						String inDefValue = paramMapParser.getKey("default");
						
						tmpProp.put(inParameter, inDefValue);
						tmpProp.setProperty(inParameter, inDefValue);
						resultMap.put(inParameter, inDefValue);
					}
				}
			}
		}

		return isUsedParamMap ? resultMap :tmpProp;
	}

}
