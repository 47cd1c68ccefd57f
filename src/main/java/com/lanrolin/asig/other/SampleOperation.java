/*
 * Runs one of three sample functions chosen by the action name. Up to three typed parameters are
 * first read into a map through the inherited paramDocToParam. Each sample function appends a
 * marker to the caller's StringBuffer, increments the instance-wide testCount, logs and returns 1.
 * execute wraps that number as text under "optResult", and returns null for any other action name.
 */
package com.lanrolin.asig.other;

import com.lanrolin.asig.common.AsigConstant;
import com.lanrolin.asig.common.MyLog;
import com.lanrolin.asig.main.BaseOperation;

import java.util.HashMap;
import java.util.Map;

public class SampleOperation extends BaseOperation {
//	私有属性，主要用来做测试
	private int testCount = 0;
	
//	参数定义
//	参数1：strBufferParameter 字符缓冲区
//	参数2：num 输入的整型数字
//	参数3：oneRandom 指定的输出随机字符
	protected Map execute(String actionName){
		HashMap params = new HashMap();
		paramDocToParam(params,actionName,"StringBufferParameter","StringBuffer");
		paramDocToParam(params,actionName,"IntParameter","Integer");
		paramDocToParam(params,actionName,"CharParameter","String");
		StringBuffer strBufferParameter = null;
		if(params.get("StringBufferParameter") != null){
			strBufferParameter = (StringBuffer)params.get("StringBufferParameter");
		}
		int num = 0;
		if(params.get("IntParameter") != null){
			num = (Integer)params.get("IntParameter");
		}
		char oneRandom = 0;
		if(params.get("CharParameter") != null){
			// Only the first character is used, so an empty string here throws
			// StringIndexOutOfBoundsException.
			oneRandom = ((String)params.get("CharParameter")).charAt(0);
		}
		
		int optResult = 0;
		if(actionName.equals("AnyFunction1")){
			
			// All three branches append to strBufferParameter, so the StringBuffer parameter must
			// be supplied or append throws NullPointerException.
			optResult = AnyFunction1(strBufferParameter);
			
		}else if(actionName.equals("AnyFunction2")){
			
			optResult = AnyFunction2(strBufferParameter,num);
		
		}else if(actionName.equals("AnyFunctionN")){
	
			optResult = AnyFunctionN(strBufferParameter,oneRandom);
			
		}else{
			return null;
		}
		
//		返回值
		StringBuffer returnRet = new StringBuffer();
		// The int result is turned into text, e.g. 1 becomes "1".
		returnRet.append(optResult + "");
//		返回结果
		HashMap resultStruct = new HashMap();
		resultStruct.put("optResult",returnRet);
		
		return resultStruct;
	}
	
//	样本函数
	public int AnyFunction1(StringBuffer strBuffParam1){
		strBuffParam1.append("-->pass AnyFunction1");
		testCount += 1;
		this.log(AsigConstant.LOG_DEBUG, "CExampleSample.AnyFunction1("
				+ strBuffParam1 + "),totalTest = " + testCount);
		return 1;
	}
	
//	样本函数
	public int AnyFunction2(StringBuffer strBuffParam1,int num){
		strBuffParam1.append("-->pass AnyFunction2");
		// Only the local copy changes, so the log shows the input plus 100, e.g. 5 is logged as
		// 105.
		num += 100;
		testCount += 1;
		this.log(AsigConstant.LOG_DEBUG, "CExampleSample.AnyFunction2("
				+ strBuffParam1 + "," + num + "),totalTest = " + testCount);
		return 1;
	}
	
//	样本函数
	public int AnyFunctionN(StringBuffer strBuffParam1,char oneRandom){
		// Logs through the MyLog singleton instead of the inherited log method used by the other
		// two functions.
		MyLog mylog = MyLog.getInstance();		
		strBuffParam1.append("-->pass AnyFunctionN");
		testCount += 1;
		mylog.log(AsigConstant.LOG_DEBUG, "CExampleSample.AnyFunctionN("
				+ strBuffParam1 + "," + oneRandom + ")"
				+ ",totalTest = " + testCount);
		return 1;
	}
	
}
