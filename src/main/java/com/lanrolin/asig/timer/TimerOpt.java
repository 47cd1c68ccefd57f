/*
 * Runs one firing of a configured timer on a new thread. onTimer marks the TimerParam busy, loads
 * the IOnTimer callback by class name if it is not loaded yet, and starts the thread. run passes
 * the timer's fields to the callback as a map and folds the returned "inOutTimerParam" and "time"
 * back into the same TimerParam. A period of zero or less marks the timer ready to exit. The
 * shared TimerParam carries all state between calls, so setTimerParam must come before onTimer.
 */
package com.lanrolin.asig.timer;

import com.lanrolin.asig.common.AsigConstant;
import com.lanrolin.asig.common.CommonFun;
import com.lanrolin.ccatsida.common.exception.ApplicationException;

import java.util.HashMap;
import java.util.Map;

public class TimerOpt implements Runnable {

	private TimerParam param = null;

	private Thread thread = null;

	/**
	 * Returns -1 when no param is set, and AsigConstant.R_ERRORCONFIG when no callback can be
	 * made. It returns 0 once the worker thread has started.
	 */
	public int onTimer()

	{
		if (param == null)
			return -1;

		log(AsigConstant.LOG_DEBUG, "onTimer(" + param.getId() + "," + param.getDesc() + ") begin.");

		param.setIdle(false);

		IOnTimer onTimer = param.getOnTimerObj();
		if (onTimer == null) {

			if (param.getOnTimerJavaBean().equals(""))
				return AsigConstant.R_ERRORCONFIG;

			try {
				// The class is loaded without static initialisation and is created only if it
				// implements IOnTimer. The instance is cached on the param, so later firings reuse
				// it.
				Class<?> beanClass = Class.forName(param.getOnTimerJavaBean(), false, TimerOpt.class.getClassLoader());
				if (IOnTimer.class.isAssignableFrom(beanClass))
					onTimer = (IOnTimer) beanClass.newInstance();
			} catch (InstantiationException ex) {
				ex.printStackTrace();
			} catch (IllegalAccessException ex) {
				ex.printStackTrace();
			} catch (ClassNotFoundException ex) {
				ex.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (onTimer == null)
				return AsigConstant.R_ERRORCONFIG;
			param.setOnTimerObj(onTimer);
		}

		thread = new Thread(this);

		thread.start();

		return 0;
	}

	public void run()

	{
		Map timerResult = null;

		Map timerParam = new HashMap();

		if (param == null)
			return;

		IOnTimer onTimer = param.getOnTimerObj();

		if (onTimer == null)
			return;

		// Time is passed as a string, and both parameter strings go to the callback on every
		// firing.
		timerParam.put("timerId", param.getId());

		timerParam.put("timerName", param.getDesc());

		timerParam.put("time", param.getTime() + "");

		timerParam.put("inTimerParam", param.getInTimerParam());

		timerParam.put("inOutTimerParam", param.getInOutTimerParam());

		try {
			timerResult = onTimer.OnTimer(timerParam);
		} catch (ApplicationException ex) {
			ex.printStackTrace();

			timerResult = new HashMap();
			timerResult.put("exception", ex.toString());

		} catch (Exception e) {
			e.printStackTrace();

			log(AsigConstant.LOG_OPT_ERR, "timer(" + param.getDesc() + ")(timerId=" + param.getId() + 
					") destroy." + "because occur exception:" + e.toString());

			param.setReadyExit(true);
			return;
		}

		if (timerResult != null) {
			log(AsigConstant.LOG_FUN, "timer(" + param.getDesc() + ")(timerId=" + param.getId() + 
					") return " + CommonFun.toXmlStringFromMap(timerResult));

			try {
				if (timerResult.get("inOutTimerParam") != null)
					param.setInOutTimerParam((String) timerResult.get("inOutTimerParam"));

				// The callback can change the period by returning a positive numeric string. A
				// missing or unparsable value counts as 0, so it marks the timer ready to exit.
				if (timerResult.get("time") != null) {
					int tempt = CommonFun.toInt((String) timerResult.get("time"), 0);
					if (tempt <= 0)
						param.setReadyExit(true);
					else
						param.setTime(tempt);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		log(AsigConstant.LOG_DEBUG, "onTimer(" + param.getId() + "," + param.getDesc() + ") end.");

		// Restores the countdown to the full period, which may have just changed, before marking
		// the timer free for its next firing.
		param.setRemainTime(param.getTime());
		param.setIdle(true);
	}

	public TimerParam getTimerParam() {
		return param;
	}

	public void setTimerParam(TimerParam param) {

		this.param = param;
	}

	protected void log(int LogLevel, String msg)

	{
		if (param == null)
			return;
	}

	protected void log(int LogLevel, Throwable t, String msg) {
		log(LogLevel, msg + "\r\n(异常:" + t.toString() + ")");
	}

}
