/*
 * Sample business bean that prints its input and answers by functionName, compared
 * case-insensitively. It reads functionName both as a map entry and, when the input is a
 * Properties, as a property, since CallBusiness passes either form. Two names return null. The
 * template names build sorted TreeMaps of padded keys, nested maps and ResultWrap rows from the
 * main database handle. Any other name returns a map holding an error message.
 */
package com.lanrolin.asig.business;

import com.lanrolin.asig.common.CommonFun;
import com.lanrolin.asig.database.DbOptBase;
import com.lanrolin.asig.database.DbOptManager;
import com.lanrolin.ccatsida.common.database.ResultWrap;
import com.lanrolin.ccatsida.common.exception.ApplicationException;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/*
 * 示例 BO 类
 */
public class SimplePublishBo implements IPublishBo {

	/**
	 * 示例 BO 类的<code>executeBo</code>方法，在此方法中完成对业务的操作
	 * 
	 * @param param 入口参数
	 * @return 出口参数
	 */
	@Override
	public Map executeBo(Map param) throws ApplicationException {

		System.out.println("\r\n==============SimplePublishBo\r\n");
		System.out.print(param);
		
		//以 Map 方式取 functionName
		String functionName = (String)param.get("functionName");
		
		//同时以 Properties 方式取 functionName
		String tmpfunctionName1 = param instanceof Properties ? ((Properties)param).getProperty("functionName") : null;
		System.out.print("\r\n==============SimplePublishBo:\r\n"+
				         "\tfunctionName = " + functionName + "\r\n"+
				         "\tpropFunctionName = " + tmpfunctionName1 +"\r\n");
		
		String testKey = (String)param.get("jjjjjjjj");
		String testProp = param instanceof Properties ? ((Properties)param).getProperty("jjjjjjjj") : null;
		System.out.print("\r\n==============SimplePublishBo:\r\n"+
		         "\ttestKey = " + testKey + "\r\n"+
		         "\ttestProp = " + testProp +"\r\n");

		// A missing name becomes empty, so the comparisons below do not fail and it falls through
		// to the error branch.
		if (functionName == null) functionName = "";

		/**
		 * 注意：调用该接口时不要调用System对象的exit()方法，否则影响服务的正常退出
		 */
		if (functionName.equalsIgnoreCase("Gis_DispatchOrder")) {
			// CallBusiness replaces this null with an empty map.
			return null;
		}
		else if (functionName.equalsIgnoreCase("97Order")) {
			return null;
		}
		else if (functionName.equalsIgnoreCase("seeSimpleTemplate")) {		//查看模板字串的用法
			TreeMap retDoc = new TreeMap(); //用来生成返回文档.
		  //这些不是xml,因为没有被转义的字符,对保持原样的xml应该处理成字串型.
		  putPaddedEntry(1,"test1 ","1 ", retDoc);
		  putPaddedEntry(11,"test11","11", retDoc);
		  putPaddedEntry(25,"test25","25", retDoc);
		  putPaddedEntry(21,"test21","21", retDoc);
		  putPaddedEntry(3,"test3 ","3 ", retDoc);
		  putPaddedEntry(4,"test4 ","4 ", retDoc);
		  //这种必需转义的字符串.
		  putPaddedEntry(5,"commandId",CommonFun.XMLCharTransfer((String)param.get("commandId")), retDoc);

		  //构造一个 map
		  HashMap tmpMap = new HashMap();		//2级 Map 的一个值
		  HashMap mapItem = new HashMap();		//2级 Map 中另一个Map的值(用来测试相同参照的MAP在解析时是否还用同一个指针)
		  tmpMap.put("map1", mapItem);
		  tmpMap.put("map2", mapItem);
		  mapItem.put("fd1", "111111111");
		  mapItem.put("fd2", "222222222");
		  mapItem.put("fd3", new Integer(87));
		  retDoc.put("maptest",tmpMap);

			DbOptBase dbo = (DbOptBase) DbOptManager.getInstance().getDbOptBaseArry().get("main");
			int re = dbo.execSqlEx("select sysdate from dual", "1", null);
			if (re >= 0) {

			  ResultWrap rw =  dbo.getResultWrap();
			  //同一个 ResultWrap 放到两个键下
				retDoc.put("rsw1",rw);
				retDoc.put("RESULTSET_rsw2",rw);
			}
			return retDoc;
		}
		else if (functionName.equalsIgnoreCase("seeTemplate") ||
				   functionName.equalsIgnoreCase("ivrExecute")){		//查看模板文档的用法
			try {
			  TreeMap rdc = new TreeMap();
			  DbOptBase dbo = (DbOptBase) DbOptManager.getInstance().getDbOptBaseArry().get("main");
			  String commandId = (String)param.get("commandId");
			  int execRow = dbo.execSql(commandId, null);
			  // A negative row count becomes an ApplicationException, which the catch below wraps
			  // again, so CallBusiness stores it under the ApplicationException key.
			  if (execRow < 0) throw new ApplicationException("test Exception");
			  rdc.put("RESULTSET_id70105",dbo.getResultWrap());
			  putPaddedEntry(0,"name","execSql("+commandId+")", rdc);
			  putPaddedEntry(1,"test1 ","1 ", rdc);
			  putPaddedEntry(11,"test11","11", rdc);
			  putPaddedEntry(25,"test25","25", rdc);
			  putPaddedEntry(21,"test21","21", rdc);
			  putPaddedEntry(3,"test3 ","3 ", rdc);
			  putPaddedEntry(4,"test4 ","4 ", rdc);
			  return rdc;
			}catch(ApplicationException e){
				throw new ApplicationException(e);
			}
		}
		else{
			HashMap returnMap = new HashMap();
			String tmpString = "错误的函数名" + functionName;

			returnMap.put("error message",tmpString);
			return returnMap;
		}
	}

	private static void putPaddedEntry(int id, String tag,
	                                     String value,
	                                     Map tree) {
	    // Zero-pads the id to six digits so that string order in a TreeMap matches numeric order:
	    // id 25 with tag test25 gives the key o000025_test25, and id 3 sorts before id 11. Ids
	    // longer than six digits are not padded.
	    StringBuffer idStr = new StringBuffer(""+id);
	    while (idStr.length() < 6) idStr.insert(0,'0');
	    tree.put("o"+idStr+"_"+tag,value);
	}

}
