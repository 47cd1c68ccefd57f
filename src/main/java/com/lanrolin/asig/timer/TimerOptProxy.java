package com.lanrolin.asig.timer;

import com.lanrolin.asig.main.BaseOperation;
import com.lanrolin.asig.main.ProtocolParam;

import java.util.HashMap;
import java.util.Map;

public class TimerOptProxy extends BaseOperation {

	private TimerOpt timerOpt = null;

	private TimerParam configParam = null;

	private TimerParam activeParam = null;

	public int init(ProtocolParam parame) {
		super.init(parame);

		configParam = (TimerParam) TimerSvrManager.getInstance().getTimerCfgArry().get(parame.getAccessCode());

		if (configParam != null) {
			String timerId = configParam.getId();
			timerOpt = (TimerOpt) TimerSvrManager.getInstance().getTimerOptArry().get(timerId);
		}

		return 0;
	}

	public Map execute(String pOperation)

	{
		int time = 0;

		String name = "";

		String timerId = "";

		String onTimerJavaBean = "";

		String inTimerParam = "";

		String inOutTimerParam = "";

		Map param2 = new HashMap();

		paramDocToParam(param2, pOperation, "time", "Int");
		paramDocToParam(param2, pOperation, "timerId", "String");

		paramDocToParam(param2, pOperation, "name", "String");
		paramDocToParam(param2, pOperation, "onTimerJavaBean", "String");
		paramDocToParam(param2, pOperation, "inTimerParam", "String");
		paramDocToParam(param2, pOperation, "inOutTimerParam", "String");

		if (param2.get("time") != null)
			time = (Integer) param2.get("time");

		if (param2.get("name") != null)
			name = (String) param2.get("name");

		if (param2.get("timerId") != null)
			timerId = (String) param2.get("timerId");

		if (param2.get("onTimerJavaBean") != null)
			onTimerJavaBean = (String) param2.get("onTimerJavaBean");

		if (param2.get("inTimerParam") != null)
			inTimerParam = (String) param2.get("inTimerParam");

		if (param2.get("inOutTimerParam") != null)
			inOutTimerParam = (String) param2.get("inOutTimerParam");

		if ((this.timerOpt == null) && (!timerId.equals(""))) {
			this.timerOpt = ((TimerOpt) TimerSvrManager.getInstance().getTimerOptArry().get(timerId));
		}

		if (this.timerOpt != null)
			activeParam = timerOpt.getTimerParam();
		else {
			activeParam = configParam;
		}

		if (activeParam == null) {
			activeParam = new TimerParam();
		}

		if (!name.equals("")) {
			activeParam.setDesc(name);
		}

		if (time != 0) {
			activeParam.setTime(time);
		}

		if (!onTimerJavaBean.equals("")) {
			activeParam.setOnTimerJavaBean(onTimerJavaBean);
		}

		if (!inTimerParam.equals("")) {
			activeParam.setInTimerParam(inTimerParam);
		}

		if (!inOutTimerParam.equals("")) {
			activeParam.setInOutTimerParam(inOutTimerParam);
		}

		Map reply = new HashMap();
		StringBuffer returnValue = new StringBuffer();

		if (pOperation.equals("start")) {
			startTimer();
		} else if (pOperation.equals("stop")) {
			stopTimer();
		} else if (pOperation.equals("setTimer")) {
			int time2 = time;
			if (configParam != null) 
				configParam.setTime(time2);

			if (activeParam != null) {
				activeParam.setTime(time2);
			}

		} else if (pOperation.equals("isReadyExit")) {
			boolean result = isReadyExit(timerId);

			reply.put("isReadyExit", result + "");

		} else {
			return null;
		}
		reply.put("timerId", activeParam.getId());

		return reply;
	}

	public int startTimer() {

		String timerId = TimerSvrManager.getInstance().setTimer(activeParam);

		if (configParam != null) {
			configParam.setId(timerId);
		}

		return 0;
	}

	public int stopTimer()

	{
		TimerSvrManager.getInstance().killTimer(activeParam.getId());

		if (configParam != null) {
			configParam.setId("");
		}

		return 0;
	}

	public boolean isReadyExit(String timerId) {
		return activeParam.isReadyExit();
	}
}
