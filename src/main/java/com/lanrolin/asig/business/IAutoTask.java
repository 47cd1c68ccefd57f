package com.lanrolin.asig.business;

import com.lanrolin.asig.timer.IOnTimer;

/**
 * <code>IAutoTask</code> 自动后台任务
 * 
 * 必须实现 OnTimer(Map) 方法
 * 
 * 
 * 注意：调用该任务时不要调用System对象的exit()方法
 * 
 */
public interface IAutoTask extends IOnTimer{

}
