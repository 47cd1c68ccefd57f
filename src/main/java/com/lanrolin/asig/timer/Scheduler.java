/*
 * Runs SchedulerTask objects again and again on one shared java.util.Timer thread, with runs
 * spaced AsigConstant.TimerInterval milliseconds apart. schedule gets the first run time from a
 * TimeIterator and hands the timer a TaskTimerTask wrapper. Each wrapper runs the task, asks the
 * same iterator for the next time and queues a new wrapper. Both steps check the task's state
 * under its lock, and both stop once TimerSvrManager reports it is stopped.
 */
package com.lanrolin.asig.timer;

import com.lanrolin.asig.common.AsigConstant;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class Scheduler {
	private final Timer timer = new Timer();

	public Scheduler() {

	}

	public void cancel() {
		timer.cancel();
	}

	public void schedule(SchedulerTask task) {
		schedule(task, null);
	}

	/**
	 * The first run is one interval after newTime, or one interval after now when newTime is null.
	 * A task can be scheduled only from state 0.
	 */
	public void schedule(SchedulerTask task, Date newTime) {
		// each task keeps its own run times
		TimeIterator timeIterator = new TimeIterator(newTime);
		Date time = timeIterator.next();
		if (time == null) {
			task.cancel();
			return;
		}
		if (TimerSvrManager.getInstance().isStoped())
			task.cancel();
		else {
			synchronized (task.lock) {
				if (task.state != 0) {
					throw new IllegalStateException("Task already   scheduled or cancelled");
				}
				task.state = 1;
				// A java.util.TimerTask can be queued just once, so each run gets its own wrapper,
				// stored on the task so that cancel reaches the pending one.
				task.timerTask = new TaskTimerTask(task, timeIterator);
				timer.schedule(task.timerTask, time);
			}
		}
	}

	final class TaskTimerTask extends TimerTask {

		private SchedulerTask task;
		private TimeIterator timeIterator;

		public TaskTimerTask(SchedulerTask task, TimeIterator timeIterator) {
			this.task = task;
			this.timeIterator = timeIterator;
		}

		public final void run() {
			task.run();

			// reschedule the task for the next iteration unless it was cancelled
			Date time = timeIterator.next();
			if (time == null) {
				task.cancel();
				return;
			}
			if (TimerSvrManager.getInstance().isStoped()) {
				task.cancel();
				return;
			}
			// Checking the state and queueing under one lock means a cancel made during task.run
			// is seen here, and the task is not queued again.
			synchronized (task.lock) {
				if (task.state != 2) {
					task.timerTask = new TaskTimerTask(task, timeIterator);
					timer.schedule(task.timerTask, time);
				}
			}

		}
	}

	public class TimeIterator {

		private final Calendar calendar;

		public TimeIterator(Date newTime) {
			calendar = Calendar.getInstance();
			setBeginTime(newTime);
		}

		public TimeIterator(int hourOfDay, int minute, int second) {
			this(hourOfDay, minute, second, new Date());
		}

		/**
		 * Puts the calendar at the given time of day on fromTime's date, moved back one day unless
		 * that is strictly earlier than fromTime. For example, fromTime 10:00 with 11:00:00 gives
		 * 11:00 on the day before.
		 */
		public TimeIterator(int hourOfDay, int minute, int second, Date fromTime) {
			calendar = Calendar.getInstance();
			calendar.setTime(fromTime);
			calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			calendar.set(Calendar.MINUTE, minute);
			calendar.set(Calendar.SECOND, second);
			calendar.set(Calendar.MILLISECOND, 0);
			if (!calendar.getTime().before(fromTime)) {
				calendar.add(Calendar.DATE, -1);
			}
		}

		public void setBeginTime(Date newTime) {
			if (newTime == null) {
				newTime = new Date();
			}
			calendar.setTime(newTime);
		}

		/**
		 * Changes the calendar held by the iterator, so every call moves on from the previous
		 * result.
		 */
		public Date next() {

			calendar.add(Calendar.MILLISECOND, AsigConstant.TimerInterval);

			return calendar.getTime();
		}
	}
}
