/*
 * Base class for tasks driven by Scheduler, with state 0 for new, 1 for scheduled and 2 for
 * cancelled. Scheduler and this class read and change state and timerTask while holding lock.
 */
package com.lanrolin.asig.timer;

import java.util.TimerTask;

public abstract class SchedulerTask implements Runnable {
	final Object lock = new Object();

	int state = 0;
	TimerTask timerTask;

	protected SchedulerTask() {
	}

	@Override
	public abstract void run();

	public boolean cancel() {
		synchronized (lock) {
			if (timerTask != null)
				timerTask.cancel();
			boolean result = state == 1;
			state = 2;
			return result;
		}
	}

	public long scheduledExecutionTime() {
		synchronized (lock) {
			return timerTask == null ? 0L : timerTask.scheduledExecutionTime();
		}
	}

}
