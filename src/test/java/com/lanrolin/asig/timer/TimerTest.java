/*
 * Controls the shipped simpleTask timer through call and reads its TimerParam from
 * TimerSvrManager; runs() parses inOutTimerParam as the count of runs so far. The first test
 * checks the run at launch, stop, setTimer, and a restart with inTimerParam 0 that ends after one
 * run. It then restores the shipped settings and checks stopAll with a stray configuration key.
 * The second test schedules two tasks on one Scheduler and waits for the undated one to run twice.
 */
package com.lanrolin.asig.timer;

import static com.lanrolin.asig.main.AsigServiceDbTest.assertHas;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanrolin.asig.WebAppServer;
import com.lanrolin.asig.main.ProtocolManagerTest;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The shipped simpleTask timer (SimpleAutoTask), started with the gateway and controlled by call.
 */
public class TimerTest {

	private static String call(String functionCode, String paramDoc) {
		return ProtocolManagerTest.call("simpleTask", functionCode, paramDoc);
	}

	private static TimerParam config() {
		return (TimerParam) TimerSvrManager.getInstance().getTimerCfgArry().get("simpleTask");
	}

	private static int runs() {
		return Integer.parseInt(config().getInOutTimerParam());
	}

	/**
	 * Polls up to four seconds (40 × 100 ms) for the count to reach runs.
	 */
	private static boolean waitFor(int runs) throws InterruptedException {
		for (int i = 0; i < 40 && runs() < runs; i++) {
			Thread.sleep(100);
		}
		return runs() >= runs;
	}

	@Test
	public void configuredTimerIsControlledByCall() throws Exception {
		WebAppServer.start();
		// started with the gateway, it runs at once
		assertTrue(waitFor(1));
		// The id belongs to the current run; a restart must give a new one.
		String id = config().getId();
		assertHas(call("isReadyExit", "<timerId>" + id + "</timerId>"), "<isReadyExit>false</isReadyExit>", "<timerId>" + id + "</timerId>");

		assertHas(call("stop", ""), "<returnCode>0</returnCode>");
		int stoppedAt = runs();
		// 1.5 seconds with no new run shows stop took effect.
		Thread.sleep(1500);
		assertEquals("no run after stop", stoppedAt, runs());
		assertHas(call("isReadyExit", ""), "<isReadyExit>true</isReadyExit>");

		assertHas(call("setTimer", "<time>2000</time>"), "<returnCode>0</returnCode>");
		assertEquals(2000, config().getTime());
		// The text table lists the timer's name followed by its new time.
		assertTrue(TimerSvrManager.getInstance().getTimerCfgArryTxt().contains("<td>示例定时任务</td><td>2000</td>"));

		// started again, it runs at once; the bean answers time 0 and the timer ends
		assertHas(call("start", "<inTimerParam>0</inTimerParam>"), "<timerId>");
		String newId = config().getId();
		assertFalse(newId.equals(id));
		assertTrue(waitFor(stoppedAt + 1));
		Thread.sleep(1000);
		assertEquals(stoppedAt + 1, runs());
		// Once the timer ends, its id no longer resolves to a TimerParam.
		assertNull(TimerSvrManager.getInstance().getTimerParam(newId));
		assertHas(call("isReadyExit", ""), "<isReadyExit>true</isReadyExit>");

		// as shipped again
		call("stop", "");
		// time and inTimerParam 10000 put the timer back as shipped.
		call("start", "<time>10000</time><inTimerParam>10000</inTimerParam>");

		// a configured timer without an operation does not end stopAll before the others
		Field cfg = TimerSvrManager.class.getDeclaredField("timerCfgMap");
		cfg.setAccessible(true);
		Map cfgMap = (Map) cfg.get(TimerSvrManager.getInstance());
		cfgMap.put("noSuchTimer", config());
		try {
			TimerSvrManager.getInstance().stopAll();
			assertEquals("", config().getId());
		} finally {
			cfgMap.remove("noSuchTimer");
			// Removes the stray key and restarts every timer for the other tests.
			TimerSvrManager.getInstance().startAll();
		}
	}

	@Test
	public void tasksOnOneSchedulerKeepTheirOwnTimes() throws Exception {
		// tasks run while the timer manager runs
		WebAppServer.start();
		Scheduler scheduler = new Scheduler();
		// The undated task must count down twice within five seconds, while the other waits an
		// hour ahead without holding it up.
		final CountDownLatch twice = new CountDownLatch(2);
		scheduler.schedule(new SchedulerTask() {
			public void run() {
				twice.countDown();
			}
		});
		scheduler.schedule(new SchedulerTask() {
			public void run() {
			}
		}, new Date(System.currentTimeMillis() + 3600000));
		try {
			assertTrue(twice.await(5, TimeUnit.SECONDS));
		} finally {
			scheduler.cancel();
		}
	}
}
