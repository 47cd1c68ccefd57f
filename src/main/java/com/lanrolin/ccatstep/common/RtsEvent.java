/*
 * Lets threads wait for a signal with a timeout. waitEvent takes the lock and awaits the shared
 * condition, and setEvent wakes all threads waiting at that moment. No flag is kept, so a setEvent
 * with nobody waiting is not remembered.
 */
package com.lanrolin.ccatstep.common;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 事件
 */
public class RtsEvent {

	/** Creates a new instance of RtsEvent */
	public RtsEvent() {
		lock = new ReentrantLock();
		condition = lock.newCondition();
	}

	/*
	 * 等待事件，超时即返回
	 * @param nMilliseconds for Milliseconds
	 * @return 0 正常 -1 异常
	 */
	public int waitEvent(int nMilliseconds){
		int nRet = -1;
		
		try{
			long l = System.currentTimeMillis();
			if ( lock.tryLock(nMilliseconds, TimeUnit.MILLISECONDS) ){
				long nMS = 0;
				// Time spent getting the lock comes out of the budget. With 1000 ms and 200 ms
				// spent locking, await gets 800 ms. If no time is left, -1 is returned without
				// waiting.
				if ( (nMS = (long)nMilliseconds - (System.currentTimeMillis() - l)) > 0 ){
					try{
						// Returns 0 only when signalled before the remaining time runs out. An
						// interrupt is swallowed and leaves -1.
						if ( condition.await(nMS, TimeUnit.MILLISECONDS) ){
							nRet = 0;
						}
					}catch(Exception e){
					}
				}
				lock.unlock();
			}
		}catch(Exception e){
			nRet = -1;
		}
		return nRet;
	}

	/*
	 * 设置事件
	 */
	public void setEvent(){
		lock.lock();
		condition.signalAll();
		lock.unlock();
	}
	
	private Lock lock = null;
	private Condition condition = null;
    

}
