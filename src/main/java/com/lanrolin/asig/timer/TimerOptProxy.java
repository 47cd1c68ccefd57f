/*
 * Handles timer control operations ("start", "stop", "setTimer", "isReadyExit") for one access
 * code through TimerSvrManager. init finds the configured TimerParam for the access code and any
 * running TimerOpt registered under its id. execute then picks the param to act on: the running
 * timer's param, else the configured one, else a new one. It applies any fields given in the
 * request and carries out the operation. Because these params are shared objects, edits made here
 * change the running timer or the stored configuration directly.
 */
package com.lanrolin.asig.timer;

import com.lanrolin.asig.main.BaseOperation;
import com.lanrolin.asig.main.ProtocolParam;

import java.util.HashMap;
import java.util.Map;

public class TimerOptProxy extends BaseOperation {

	private TimerOpt timerOpt = null;

	private TimerParam configParam = null;

	private TimerParam activeParam = null;

	public int init(ProtocolParam protocolParam) {
		super.init(protocolParam);

		// The configuration map is keyed by access code, while running TimerOpt instances are
		// keyed by timer id.
		configParam = (TimerParam) TimerSvrManager.getInstance().getTimerCfgArry().get(protocolParam.getAccessCode());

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

		Map paramMap = new HashMap();

		paramDocToParam(paramMap, pOperation, "time", "Int");
		paramDocToParam(paramMap, pOperation, "timerId", "String");

		paramDocToParam(paramMap, pOperation, "name", "String");
		paramDocToParam(paramMap, pOperation, "onTimerJavaBean", "String");
		paramDocToParam(paramMap, pOperation, "inTimerParam", "String");
		paramDocToParam(paramMap, pOperation, "inOutTimerParam", "String");

		// An empty string or a time of 0 means "leave unchanged" in the overrides below, so a
		// request cannot clear a field this way.
		if (paramMap.get("time") != null)
			time = (Integer) paramMap.get("time");

		if (paramMap.get("name") != null)
			name = (String) paramMap.get("name");

		if (paramMap.get("timerId") != null)
			timerId = (String) paramMap.get("timerId");

		if (paramMap.get("onTimerJavaBean") != null)
			onTimerJavaBean = (String) paramMap.get("onTimerJavaBean");

		if (paramMap.get("inTimerParam") != null)
			inTimerParam = (String) paramMap.get("inTimerParam");

		if (paramMap.get("inOutTimerParam") != null)
			inOutTimerParam = (String) paramMap.get("inOutTimerParam");

		// A timerId given in the request is used only when init found no running timer for this
		// access code.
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

		// The overrides are applied before the operation name is checked, so even an unrecognised
		// operation, which returns null, changes activeParam.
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
			// The period is written even when the request gave none, so "setTimer" without a time
			// sets both params to 0.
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

		// The id returned by the manager is copied back to the configuration so a later init can
		// find the running timer. stopTimer clears it again.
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
