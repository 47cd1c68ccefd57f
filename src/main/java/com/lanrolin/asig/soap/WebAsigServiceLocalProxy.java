/*
 * Serves web service requests by forwarding them through reflection to an AsigService built from
 * the access code, "main" by default. The action name picks the argument signature: one int, one
 * String, two Strings, or Strings plus two ints. The "function" parameter names the AsigService
 * method with that signature. The method's String result goes back as a StringBuffer under
 * "optResult". "retunCode" stays "0" on success, and becomes -102 for an unknown action, -105
 * without a function, or -107 when lookup or invocation fails.
 */
package com.lanrolin.asig.soap;

import com.lanrolin.asig.main.AsigService;
import com.lanrolin.asig.main.BaseOperation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * 客户端调用WEBSERVICE时由中间后台调用的服务，以代理对象AsigService来调用我们接口的功能
 *
 */
public class WebAsigServiceLocalProxy extends BaseOperation{
	
	
	protected Map execute(String actionName){
		HashMap params = new HashMap();
		paramDocToParam(params,actionName,"asigAccessCode","String");
		paramDocToParam(params,actionName,"function","String");
		paramDocToParam(params,actionName,"StringParameter1","String");
		paramDocToParam(params,actionName,"StringParameter2","String");
		paramDocToParam(params,actionName,"IntParameter1","Integer");
		paramDocToParam(params,actionName,"IntParameter2","Integer");
		paramDocToParam(params,actionName,"url","String");
		paramDocToParam(params,actionName,"parameterSet","String");
		
		String asigAccessCode = "main";
		if(params.get("asigAccessCode") != null){
			asigAccessCode = (String)params.get("asigAccessCode");
		}
		HashMap resultStruct = new HashMap();
		// Success is assumed up front; each failure path overwrites this code.
		resultStruct.put("retunCode","0");

		if(params.get("function") != null){
			String function = (String)params.get("function");
			String stringParam1 = null;
			if(params.get("StringParameter1") != null){
				stringParam1 = (String)params.get("StringParameter1");
			}
			
			String stringParam2 = null;
			if(params.get("StringParameter2") != null){
				stringParam2 = (String)params.get("StringParameter2");
			}
			
			int intParam1 = 0;
			if(params.get("IntParameter1") != null){
				// Missing int parameters are passed as 0 and missing Strings as null.
				intParam1 = (Integer)params.get("IntParameter1");
			}
			
			int intParam2 = 0;
			if(params.get("IntParameter2") != null){
				intParam2 = (Integer)params.get("IntParameter2");
			}
			
			StringBuffer optResult1 = new StringBuffer();
			String optResult2 = "";
			
			// A new proxy is built on every request, so no state carries between calls here.
			AsigService asigServiceProxy = new AsigService(asigAccessCode);

			Class clazz = asigServiceProxy.getClass();
			Class[] paraClazz = null;
			Object[] param = null;
			// E.g. action "callFunFor1String2IntParam" with function "f" looks up
			// f(String,int,int) and passes StringParameter1, IntParameter1 and IntParameter2.
			if(actionName.equals("callFunFor1IntParam")){
				paraClazz = new Class[]{int.class};
			    param=new Object[]{new Integer(intParam1)};//初始化参数。
			}else if(actionName.equals("callFunFor1StringParam")){
				paraClazz = new Class[]{String.class};
			    param=new Object[]{stringParam1};//初始化参数。
			}else if(actionName.equals("callFunFor1String2IntParam")){
				paraClazz = new Class[]{String.class,int.class,int.class};
			    param=new Object[]{stringParam1,new Integer(intParam1),new Integer(intParam2)};//初始化参数。
			}else if(actionName.equals("callFunFor2StringParam")){
				paraClazz = new Class[]{String.class,String.class};
			    param=new Object[]{stringParam1,stringParam2};//初始化参数。
			}else if(actionName.equals("callFunFor2String2IntParam")){
				paraClazz = new Class[]{String.class,String.class,int.class,int.class};
			    param=new Object[]{stringParam1,stringParam2,new Integer(intParam1),new Integer(intParam2)};//初始化参数。
			}else{
				this.appendErrorMessage("不支持的调用方法");
				resultStruct.put("retunCode","-102");
				return resultStruct;
			}
			
			try {
				// getMethod finds only public methods, inherited ones included, whose parameter
				// types match paraClazz exactly.
				Method md = clazz.getMethod(function,paraClazz);

				// A non-String return throws ClassCastException, caught below as -107; a null
				// return appends the text "null" later.
				optResult2 = (String)md.invoke(asigServiceProxy,param);	
			} catch (SecurityException e) {
				e.printStackTrace();
				resultStruct.put("retunCode","-107");
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				resultStruct.put("retunCode","-107");
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				resultStruct.put("retunCode","-107");
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				resultStruct.put("retunCode","-107");
			} catch (InvocationTargetException e) {
				e.printStackTrace();
				resultStruct.put("retunCode","-107");
			} catch (Exception e) {
				e.printStackTrace();
				resultStruct.put("retunCode","-107");
			}
			
			// After a failure optResult2 is still "", so an empty buffer is returned with code
			// -107.
			optResult1.append(optResult2);
//			返回值

			resultStruct.put("optResult",optResult1);			
			return resultStruct;
		}else{
			// Without a function name nothing is invoked and no "optResult" entry is added.
			this.appendErrorMessage("没有指定soap action");
			resultStruct.put("retunCode","-105");
			return resultStruct;
		}
	}
}
