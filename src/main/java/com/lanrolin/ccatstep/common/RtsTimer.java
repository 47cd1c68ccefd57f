package com.lanrolin.ccatstep.common;

/**
 * 软时钟(非线程安全)
 * 若多个线程使用同一个时钟,则由外部确保安全
 */
public class RtsTimer {

	/** Creates a new instance of RtsTimer */
	public RtsTimer() {
		m_Active = false;
		m_lExpire = 0;
	}

	/*
	 * 设置一个软时钟
	 * @param ms 大于0，未超时时间为 ms 毫秒，若为 0 ，取消时钟，小于 0 ，不改变时钟
	 */
	public void setTimer(long ms){
		// A negative ms leaves both the deadline and the active flag unchanged.
		if ( ms > 0 ){
			// An absolute deadline on the wall clock, so changing the system time moves the
			// expiry.
			m_lExpire = (ms + System.currentTimeMillis());
			m_Active = true;
		}
		else if ( ms == 0 ) clearTimer();
	}

	/*
	 * 清除软时钟
	 */
	public void clearTimer(){
		m_lExpire = 0;
		m_Active = false;
	}

	/*
	 * 时钟是否超时
	 * @return true 超时 false 未超时
	 */
	public boolean isTimeout(){
		if ( m_Active == false )
			return false;

		// An active timer counts as expired from the deadline millisecond on; an inactive one
		// never expires.
		if ( System.currentTimeMillis() >= m_lExpire )
			return true;

		return false;
	}

	public static void main(String[] args) {
		RtsTimer rt = new RtsTimer();
		rt.clearTimer();
	}
	
	private boolean m_Active = false;
	private long m_lExpire = 0;	
}
