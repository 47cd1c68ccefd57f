package com.lanrolin.asig.timer;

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

		public TimeIterator(int hourOfDay, int minute, int second, Date fromTime) {
			calendar = Calendar.getInstance();
			calendar.setTime(fromTime);
			calendar.set(11, hourOfDay);
			calendar.set(12, minute);
			calendar.set(13, second);
			calendar.set(14, 0);
			if (!calendar.getTime().before(fromTime)) {
				calendar.add(5, -1);
			}
		}

		public void setBeginTime(Date newTime) {
			if (newTime == null) {
				newTime = new Date();
			}
			calendar.setTime(newTime);
		}

		public Date next() {

			calendar.add(14, 500);

			return calendar.getTime();
		}
	}
}
