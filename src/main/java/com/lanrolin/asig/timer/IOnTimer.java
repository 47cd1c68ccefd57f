package com.lanrolin.asig.timer;

import com.lanrolin.ccatsida.common.exception.ApplicationException;

import java.util.Map;

public interface IOnTimer {

	/**
	 * Is called by the  scheduler if the timer is expired.
	 */
	public Map OnTimer(Map pTimer) throws ApplicationException;
}
