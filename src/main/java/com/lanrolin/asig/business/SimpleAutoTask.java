/*
 * Sample timer task that echoes its timer parameters. It returns returnCode 0, the inTimerParam
 * value as time, and inOutTimerParam raised by one, and prints a marker line showing all three.
 */
package com.lanrolin.asig.business;

import com.lanrolin.asig.common.CommonFun;
import com.lanrolin.asig.timer.IOnTimer;

import java.util.HashMap;
import java.util.Map;

public class SimpleAutoTask implements IOnTimer {

	public SimpleAutoTask() {
	}

	@Override
	public Map OnTimer(Map param) {
		String timerName = "";
		String inTimerParam = "";
		String inOutTimerParam="";
		Map resultMap = new HashMap();

		try {
			// Missing keys leave the values empty. A non-String value throws a ClassCastException,
			// which is printed; the result map then stays empty while the marker line is still
			// printed.
			if(param.get("timerName")!=null) {
				timerName = (String) param.get("timerName");
			}
			if(param.get("inTimerParam")!=null) {
				inTimerParam = (String) param.get("inTimerParam");
			}
			//获取 参数,同步参数的获取方式
			if(param.get("inOutTimerParam")!=null) {
				inOutTimerParam = (String) param.get("inOutTimerParam");
				// For example, an incoming 4 is returned as 5; 0 is given to CommonFun.toInt as
				// the fallback.
				inOutTimerParam = CommonFun.toString(CommonFun.toInt(inOutTimerParam,0)+1);
			}
			
			//设置了3个出口参数,如果配置文件中出口参数对不上，则部分会丢失
			resultMap.put("returnCode","0");		//返回一个 returnCode 的参数，并初始为 0
			resultMap.put("time",inTimerParam);		//返回一个 time 的参数,值为输入的 inTimerParam
			resultMap.put("inOutTimerParam",inOutTimerParam);		//返回一个 inOutTimerParam 的参数,值为输入值加 1
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		//这里模拟时钟到 例外对象输出自己的 "定时事件" 日志
		String tmpString = 
		"==============SimpleAutoTask("+
		timerName+
		","+inTimerParam+
		","+inOutTimerParam+
		")====================";
		System.out.println(tmpString);

		return resultMap;
	}

}
