/*
 * Keeps a singleton registry of timers driven by a scheduler task. The constructor loads timer
 * definitions from the shared configuration document into one map, and setTimer and killTimer add
 * and retire live timers in a second map. After start, each scheduler run calls tick, which counts
 * down every idle timer, fires it through its TimerOpt and then drops timers marked for exit.
 * startAll and stopAll call the operation class registered under each configured code with "start"
 * or "stop", around starting and stopping the scheduler. Both maps, the stop flag and the id
 * counter are guarded by m_lockData.
 */
package com.lanrolin.asig.timer;

import com.lanrolin.asig.common.AsigConstant;
import com.lanrolin.asig.common.CommonFun;
import com.lanrolin.asig.common.MyLog;
import com.lanrolin.asig.common.XmlStrParser;
import com.lanrolin.asig.main.ProtocolManager;
import com.lanrolin.ccatsida.common.util.StringUtils;

import java.util.HashMap;
import java.util.Iterator;

/**
 * <p>
 * Title: TimerSvrManager
 * </p>
 * 
 * <p>
 * Description: It will Load timer plugin config file.
 * </p>
 */
public class TimerSvrManager {
	/**
	 * 定时任务调度器
	 */
	private Scheduler scheduler = null;
	/**
	 * Created anew by each start call; stop waits on its lock and reads its state to learn when it
	 * has finished.
	 */
	private SchedulerTask schedulerTask = null;

	/**
	 * Starts true, so the first start call goes ahead; it is read and written only through
	 * isStoped and setStoped, under m_lockData.
	 */
	private boolean stoped = true;

	/**
	 * Filled only by loadCfg; entries here are definitions, not running timers, and tick never
	 * reads them.
	 */
	private HashMap timerCfgMap;// 定时配置队列(静态缓存)Key=定时器编码(唯一)，value=TimerParam
	/**
	 * Running timers keyed by the id that setTimer returns; tick, reclaimTimer and killTimer work
	 * on this map.
	 */
	private HashMap timerOptMap;// 定时队列（静态缓存）Key=定时器编码(唯一)，value=TimerOpt

	/**
	 * Counter behind getSequence; it wraps back to 1 after passing 1000000.
	 */
	private int sequence = 0;// 序列，以单添加

	/**
	 * 排它对象
	 */
	protected Object m_lockData;

	/**
	 * Created lazily by getInstance, whose synchronized modifier keeps two threads from each
	 * building one.
	 */
	private static TimerSvrManager instance = null;

	private TimerSvrManager() {
		stoped = true;

		timerCfgMap = new HashMap();
		timerOptMap = new HashMap();

		sequence = 0;

		this.m_lockData = new Object();

		// Configuration is read once here; reLoadCfg repeats it on demand.
		loadCfg();
	}

	/**
	 * 载入配置文件信息
	 */
	private int loadCfg() {
		// Both maps are cleared, so a reload also discards every running timer in timerOptMap.
		synchronized (this.m_lockData) {
			this.timerCfgMap.clear();
			this.timerOptMap.clear();
		}

		XmlStrParser parser = new XmlStrParser();

		if (ProtocolManager.getInstance().getCfgDocument() == null) {
			MyLog.getInstance().log(AsigConstant.LOG_MAIN, "TimerSvrManager loadCfg fail!");
			// A missing document or a failed parse returns the error code before any entry is
			// read, leaving both maps empty.
			return AsigConstant.R_ERRORBASECONFIG;
		}

		if (parser.openFromDocument(ProtocolManager.getInstance().getCfgDocument()) < 0)
			return AsigConstant.R_ERRORBASECONFIG;

		parser.getNodeList("root\\timer\\baseConfig");

		int nodenum = parser.getTotalNode();

		int i = 0;
		try {
			synchronized (this.m_lockData) {
				// Each baseConfig node becomes one TimerParam keyed by its code attribute; a
				// repeated code overwrites the earlier entry.
				for (; i < nodenum; i++) {
					parser.getElement(i);

					String cfgId = parser.getKey("code");
					TimerParam tp = new TimerParam();

					String desc = parser.getKey("description");
					String tmpId = "0";
					tp.setId(tmpId);

					tp.setDesc(desc);
					// The interval attribute is parsed by CommonFun.toInt with 3600 * 1000 passed
					// as the fallback value.
					tp.setTime(CommonFun.toInt(parser.getKey("interval"), 3600 * 1000));
					tp.setOnTimerJavaBean(parser.getKey("onTimerJavaBean"));
					tp.setIdle(true);
					tp.setInTimerParam(parser.getKey("inTimerParam"));
					tp.setInOutTimerParam(parser.getKey("inOutTimerParam"));
					this.timerCfgMap.put(cfgId, tp);
				}
			}
			// i counts the nodes stored, so after an exception the count logged differs from the
			// nodenum returned.
			MyLog.getInstance().log(AsigConstant.LOG_MAIN, //
					"Init TimerSvrManager finished, Total Protocol is " + i);

		} catch (Exception pe) {
			MyLog.getInstance().log(AsigConstant.LOG_DEBUG, "无法读取自动定时器配置.");
		}

		return nodenum;
	}

	/**
	 * 获得定时器管理对象
	 */
	public synchronized static TimerSvrManager getInstance() {
		if (instance == null) {
			instance = new TimerSvrManager();
		}

		return instance;
	}

	/**
	 * 系统重载已经配置的信息。
	 * @return int
	 */
	public int reLoadCfg() {
		return loadCfg(); // 载入配置文件的信息
	}

	/**
	 * Calling start while already running does nothing; only a stop call re-arms it.
	 */
	public synchronized void start() {
		if (!isStoped()) {
			return;
		}

		setStoped(false);

		scheduler = new Scheduler();
		schedulerTask = new SchedulerTask() {
			@Override
			public final void run() {

				// The stop flag is checked after tick, so one more tick can run after stop is
				// requested before the task cancels the scheduler and empties the running timers.
				tick(AsigConstant.TimerInterval);

				if (getInstance().isStoped()) {
					// 停止定时器
					scheduler.cancel();

					synchronized (m_lockData) {
						timerOptMap.clear();
					}

					return;
				}

			}
		};

		MyLog.getInstance().log(AsigConstant.LOG_MAIN, "TimerSvrManager.start() begin ....");

		scheduler.schedule(schedulerTask);
	}

	/**
	 * Sets the flag first so the scheduler task sees it on its next run.
	 */
	public synchronized void stop() {
		MyLog.getInstance().log(AsigConstant.LOG_DEBUG, "--------Timer test stop--------");
		setStoped(true);
		if (schedulerTask == null) {
			return;
		}
		if (scheduler == null) {
			return;
		}

		int state = 1;
		int i = 0;

		/* 等待定时器终止 */
		while (state == 1 && i < 5) {
			synchronized (schedulerTask.lock) {
				MyLog.getInstance().log(AsigConstant.LOG_DEBUG, "--------Timer  stop().wait()--------");
				try {
					schedulerTask.lock.wait(1000);
					i++;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				state = schedulerTask.state;
			} // end synchronized
		}
		scheduler = null;

		MyLog.getInstance().log(AsigConstant.LOG_DEBUG, "--------Timer already stop--------");
	}

	public boolean isStoped() {
		synchronized (this.m_lockData) {
			return stoped;
		}
	}

	public void setStoped(boolean stoped) {
		synchronized (this.m_lockData) {
			this.stoped = stoped;
		}
	}

	/**
	 * 回收实例
	 * @return int
	 */
	private int reclaimTimer() {
		// Takes no lock itself and relies on tick holding m_lockData. Each pass removes the first
		// entry found with no parameters or marked for exit, then restarts the scan; it ends when
		// a pass removes nothing or i has counted down from the starting size.
		try {
			int timerNum = timerOptMap.size();
			for (int i = timerNum; i > 0;) {

				int cfgNum = timerOptMap.size();

				Iterator iter = timerOptMap.keySet().iterator();
				String key;
				for (; iter.hasNext();) {
					key = iter.next().toString(); // Key.

					TimerOpt timerOpt = (TimerOpt) timerOptMap.get(key);
					TimerParam tp = timerOpt.getTimerParam();
					if (tp == null) {
						iter.remove();
						i--;
						this.timerOptMap.remove(key);
						break;
					}
					if (tp.isReadyExit() == true) {
						iter.remove();
						i--;
						this.timerOptMap.remove(key);
						break;
					}

				}

				if (cfgNum == this.timerOptMap.size()) {
					break;
				}
			}

		} catch (Exception pe) {
			MyLog.getInstance().log(AsigConstant.LOG_MAIN, "TimerSvrManager reclaimTimer Exception:" + pe.toString());
			pe.printStackTrace();
		}
		return 0;
	}

	final void tick(int milSecond) {
		// The whole pass, including each onTimer call and the cleanup, runs under m_lockData, so
		// setTimer, killTimer and the read methods wait for it.
		synchronized (this.m_lockData) {
			try {
				Iterator iter = this.timerOptMap.keySet().iterator();
				String key;
				for (; iter.hasNext();) {
					key = iter.next().toString(); // Key.

					TimerOpt timerOpt = (TimerOpt) this.timerOptMap.get(key);
					TimerParam tp = timerOpt.getTimerParam();
					if (tp == null) {
						continue;
					}
					// A time of -1 means the timer is registered but never counts down.
					if (tp.getTime() == -1) {
						continue;
					}
					// A killed timer waits for reclaimTimer and does not fire again.
					if (tp.isReadyExit()) {
						continue;
					}
					if (tp.isIdle() == true) {
						// Each pass subtracts a fixed TimerInterval (500 ms), not milSecond, and fires
						// once less than that remains; a timer at 1200 drops to 700, then to 200 and
						// fires on the second pass.
						tp.setRemainTime(tp.getRemainTime() - AsigConstant.TimerInterval);

						if (tp.getRemainTime() < AsigConstant.TimerInterval) {// time elapse
							timerOpt.onTimer();
						}
					}

				}

				reclaimTimer();

			} catch (Exception pe) {
				pe.printStackTrace();
			}
		}
	}

	/**
	 * 设置定时器。已登记的定时器被重新启用，否则以新序列号加入定时队列。时间为-1的定时器不参与计时。
	 * @param tp TimerParam 定时器参数
	 * @return String 定时器ID
	 */
	public String setTimer(TimerParam tp) {
		// When the id is already registered, the timer is re-enabled by clearing its exit mark and
		// the TimerParam passed in is not used.
		if (!tp.getId().equals("")) {// 定时器是否已经存在
			synchronized (this.m_lockData) {
				TimerOpt top = (TimerOpt) this.timerOptMap.get(tp.getId());
				TimerParam tp1 = top == null ? null : top.getTimerParam();
				if (tp1 != null) {
					tp1.setReadyExit(false);// after a timer is free,you can set
											// the same
											// id to run again.
					return tp1.getId();
				}
				// not registered: added below as a new timer
			}
		}

		// A new or unregistered timer always receives a fresh sequence id, replacing any id the
		// caller set.
		tp.setId(getSequence());
		tp.setReadyExit(false);

		TimerOpt to = new TimerOpt();
		to.setTimerParam(tp);

		synchronized (this.m_lockData) {
			this.timerOptMap.put(tp.getId(), to);
		}

		return tp.getId();
	}

	/**
	 * 杀死定时器
	 * @param id String 定时器ID
	 * @return int 是否成功
	 */
	public int killTimer(String id) {
		if (id == null || id.equals(""))
			return -1;// "Id is null"

		synchronized (this.m_lockData) {
			TimerOpt top = (TimerOpt) this.timerOptMap.get(id);
			if (top == null) {
				return -2;// Can't find it !
			}
			TimerParam tp = top.getTimerParam();
			if (tp == null) {
				return -3;// no parameters
			}

			// Removal happens on the next tick, in reclaimTimer; until then tick skips it, so
			// onTimer is not called again.
			tp.setReadyExit(true);// will be remove from timer list.
			tp.setRemainTime(0);

			return 0;
		}
	}

	/**
	 *  取得指定定时器参数
	 * @param id String
	 * @return TimerParam
	 */
	public TimerParam getTimerParam(String id) {
		if (id == null || id.equals(""))
			return null; // "Id is null"

		synchronized (this.m_lockData) {
			TimerOpt top = (TimerOpt) this.timerOptMap.get(id);
			if (top == null) {
				return null; // Can't find it !
			}
			TimerParam tp = top.getTimerParam();
			if (tp == null) {
				return null; // no parameters
			}
			return tp;
		}
	}

	/**
	 * 序列生成
	 * @return String, id=yyyyMMddHHmmss999999
	 */
	public String getSequence() {
		StringBuffer sb = new StringBuffer();
		synchronized (this.m_lockData) {
			sequence++;
			if (sequence > 1000000)
				sequence = 1;

			// With sequence at 42 the suffix is "000042", giving fourteen timestamp digits
			// followed by six counter digits.
			sb.append(StringUtils.getToday("yyyyMMddHHmmss"));

			String temp = sequence + "";
			for (; temp.length() < 6;) {
				temp = "0" + temp;
			}
			sb.append(temp);

		}

		return sb.toString();
	}

	/**
	 * 启动所有需要执行的外部化自动任务。
	 * @return int
	 */
	public synchronized int startAll() {
		MyLog.getInstance().log(AsigConstant.LOG_MAIN, "Begin start all auto timer....");

		synchronized (m_lockData) {

			// Iterates a copy of the configuration map, keyed by each timer's code.
			Iterator iter = getTimerCfgArry().keySet().iterator();

			String key;
			for (; iter.hasNext();) {
				key = iter.next().toString();

				try {

					TimerOptProxy top = (TimerOptProxy) ProtocolManager.getInstance().getOperationClass(key);

					top.execute("start");

				} catch (Exception pe) {
					MyLog.getInstance().log(AsigConstant.LOG_MAIN, pe, "TimerSvrManager startAll error , keyName =" + key);
				}
			}
		}

		// 启动定时器管理器
		this.start();

		MyLog.getInstance().log(AsigConstant.LOG_MAIN, "Already start all auto timer.");

		return 0;
	}

	/**
	 * 停止所有外部化自动任务。
	 * @return int
	 */
	public synchronized int stopAll() {
		MyLog.getInstance().log(AsigConstant.LOG_MAIN, "Begin stop all auto timer....");

		// The scheduler is stopped first, which can take up to about five seconds, before the
		// proxies are told to stop.
		this.stop(); // 停止定时器管理器

		synchronized (m_lockData) {

			Iterator iter = getTimerCfgArry().keySet().iterator();

			String key;
			for (; iter.hasNext();) {
				key = iter.next().toString();

				try {

					// As in startAll, a failing proxy is logged and skipped, so the others still stop.
					TimerOptProxy top = (TimerOptProxy) ProtocolManager.getInstance().getOperationClass(key);

					top.execute("stop");

				} catch (Exception pe) {
					MyLog.getInstance().log(AsigConstant.LOG_MAIN, pe, "TimerSvrManager stopAll error , keyName =" + key);
				}
			}

		}

		MyLog.getInstance().log(AsigConstant.LOG_MAIN, "Already stop all auto timer.");

		return 0;
	}

	/**
	 * 测试
	 * @param args String[]
	 */
	public static void main(String[] args) {
		MyLog.getInstance().log(AsigConstant.LOG_MAIN, "--------Timer test begin--------");

		TimerSvrManager ins = TimerSvrManager.getInstance();

		TimerParam tp = new TimerParam();

		tp.setTime(2000);
		tp.setDesc("TimerTest");
		tp.setOnTimerJavaBean("com.lanrolin.asig.business.SimpleAutoTask");
		tp.setInTimerParam("2000");
		tp.setInOutTimerParam("1000");

		String str = ins.setTimer(tp);

		MyLog.getInstance().log(AsigConstant.LOG_MAIN, "setTimer() return " + str);

		ins.start();

		int i = 0;
		try {
			for (i = 0; i < 9; i++) {
				Thread.sleep(1000);

				MyLog.getInstance().log(AsigConstant.LOG_MAIN, ins.getTimerCfgArryTxt());

				if (i == 6)
					ins.killTimer(str);
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		ins.stop();

		MyLog.getInstance().log(AsigConstant.LOG_MAIN, "--------Timer test end--------");
	}

	/**
	 * 取得定时器（动态缓存），以便输出调用。
	 */
	public HashMap getTimerOptArry() {
		// Shallow copy: the map is new but holds the same TimerOpt objects, so callers can iterate
		// it without holding m_lockData.
		HashMap hm = new HashMap();
		synchronized (this.m_lockData) {

			if (this.timerOptMap == null)
				return null;

			Iterator iter = this.timerOptMap.keySet().iterator();
			String key;
			for (; iter.hasNext();) {
				key = iter.next().toString(); // Key.

				hm.put(key, this.timerOptMap.get(key)); // 输出动态缓存
			}

		}

		return hm;
	}

	/**
	 * 取得定时器配置临时副本（静态态缓存），以便输出调用。
	 */
	public HashMap getTimerCfgArry() {
		HashMap hm = new HashMap();
		synchronized (this.m_lockData) {

			if (this.timerCfgMap == null)
				return null;

			Iterator iter = this.timerCfgMap.keySet().iterator();
			String key;
			for (; iter.hasNext();) {
				key = iter.next().toString(); // Key.

				hm.put(key, this.timerCfgMap.get(key)); // 输出静态缓存
			}

		}

		return hm;
	}

	/**
	 * 以 html 输出配置信息
	 */
	public String getTimerCfgArryTxt() {
		// Renders two tables, the configured definitions first and the running timers second.
		StringBuffer sb = new StringBuffer("");

		sb.append("<tr>自动定时器基本配置信息:</tr>");
		sb.append(toHtmlTable(getTimerCfgArry()));

		sb.append("<tr>当前定时器:</tr>");
		sb.append(toHtmlTable(getTimerOptArry()));

		return sb.toString();
	}

	/**
	 * Writes a seven-column header, then one row per value, accepting TimerParam values from the
	 * configuration map or TimerOpt values from the running map. Other values, and TimerOpt
	 * entries without parameters, are skipped.
	 */
	private static String toHtmlTable(HashMap hm) {
		StringBuffer sb = new StringBuffer("");

		sb.append("<table border=\"1\">");
		sb.append("<tr>");
		sb.append("<th scope=\"col\">");
		sb.append("id");
		sb.append("</th>");             
		sb.append("<th scope=\"col\">");
		sb.append("description");
		sb.append("</th>");                                      
		sb.append("<th scope=\"col\">");
		sb.append("time");                                       
		sb.append("</th>");                                      
		sb.append("<th scope=\"col\">");
		sb.append("remainTime");                                 
		sb.append("</th>");                                      
		sb.append("<th scope=\"col\">");
		sb.append("isidle");                                     
		sb.append("</th>");                                      
		sb.append("<th scope=\"col\">");
		sb.append("readyExit");                                  
		sb.append("</th>");                                      
		sb.append("<th scope=\"col\">");
		sb.append("onTimerJavaBean");                            
		sb.append("</th>");
		sb.append("</tr>");

		// A null map still yields the header row and a closed table.
		if (hm == null) {
			sb.append("</tr>");
			sb.append("</table>");
			return sb.toString();
		}

		Iterator iter = hm.keySet().iterator();
		String key;
		for (; iter.hasNext();) {
			key = iter.next().toString(); // Key.

			TimerParam tp;
			if (hm.get(key) instanceof TimerParam) {
				tp = (TimerParam) hm.get(key);
			} else if (hm.get(key) instanceof TimerOpt) {
				tp = ((TimerOpt) hm.get(key)).getTimerParam();
				if (tp == null)
					continue;
			} else
				continue;

			sb.append("<tr>");
			
			sb.append("<td>");
			sb.append(tp.getId());
			sb.append("</td>");
			sb.append("<td>");
			sb.append(tp.getDesc());
			sb.append("</td>");
			sb.append("<td>");
			sb.append(tp.getTime());
			sb.append("</td>");
			sb.append("<td>");
			sb.append(tp.getRemainTime());
			sb.append("</td>");
			sb.append("<td>");
			sb.append(tp.isIdle());
			sb.append("</td>");
			sb.append("<td>");
			sb.append(tp.isReadyExit());
			sb.append("</td>");
			sb.append("<td>");
			sb.append(tp.getOnTimerJavaBean());
			sb.append("</td>");
		}

		sb.append("</tr>");
		sb.append("</table>");
		return sb.toString();
	}
    
}
