package com.lanrolin.asig.timer;

/**
 * Holds the configuration and run-time state of one timer, shared between the proxy that edits it
 * and the TimerOpt worker thread that fires it. For that reason every accessor is synchronized on
 * the instance. Strings start empty, the period starts at 0, the timer starts idle and not ready
 * to exit, and no callback is cached.
 */
public class TimerParam {


	private String timerId = "";

	private String description = "";


	private int time = 0;


	private String onTimerJavaBean = "";

	/**
	 * Passed to the callback unchanged, while inOutTimerParam is replaced by whatever the callback
	 * returns under that key.
	 */
	private String inTimerParam;

	private String inOutTimerParam;

	/**
	 * False while a TimerOpt worker is running the callback.
	 */
	private boolean idle = true;


	/**
	 * Set when the callback returns a period of zero or less, or throws anything other than
	 * ApplicationException.
	 */
	private boolean readyExit;

	/**
	 * Reset to the period after each completed firing.
	 */
	private int remainTime;

	private IOnTimer onTimerObj;

	public TimerParam()

	{
		inTimerParam = "";
		inOutTimerParam = "";

		onTimerObj = null;

		readyExit = false;
	}

	public synchronized String getId() {
		return timerId;
	}

	public synchronized boolean isIdle() {
		return idle;
	}

	public synchronized int getTime() {
		return time;
	}

	public synchronized void setId(String newValue) {
		timerId = newValue;
	}

	public synchronized void setIdle(boolean newValue) {
		idle = newValue;
	}

	public synchronized void setTime(int newValue) {
		time = newValue;
	}

	public synchronized String getDesc() {
		return description;
	}

	public synchronized void setDesc(String newValue) {
		description = newValue;
	}

	public synchronized String getOnTimerJavaBean() {
		return onTimerJavaBean;
	}

	public synchronized void setOnTimerJavaBean(String pNewValue) {
		onTimerJavaBean = pNewValue;
	}

	public synchronized IOnTimer getOnTimerObj() {
		return onTimerObj;
	}

	public synchronized String getInOutTimerParam() {
		return inOutTimerParam;
	}

	public synchronized String getInTimerParam() {
		return inTimerParam;
	}

	public synchronized void setInOutTimerParam(String newValue) {
		inOutTimerParam = newValue;
	}

	public synchronized void setInTimerParam(String newValue) {
		inTimerParam = newValue;
	}

	public synchronized void setOnTimerObj(IOnTimer pNewValue) {
		onTimerObj = pNewValue;
	}

	public synchronized boolean isReadyExit() {
		return readyExit;
	}

	public synchronized void setReadyExit(boolean pNewValue) {
		readyExit = pNewValue;
	}

	public synchronized int getRemainTime() {
		return remainTime;
	}

	public synchronized void setRemainTime(int newValue) {
		remainTime = newValue;
	}
}
