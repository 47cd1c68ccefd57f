package com.lanrolin.asig.business;

import com.lanrolin.ccatsida.common.exception.ApplicationException;

import java.util.Map;

/**
 * <code>IPublishBo</code> 外部组件接口
 * 
 * 必须实现 executeBo(Map) 方法
 * 
 * 
 * 注意：调用该接口时不要调用System对象的exit()方法
 */
public interface IPublishBo {

	/**
	 * 外部组件接口
	 * 
	 * @param param 入口参数
	 * @return 出口参数
	 */
	public Map executeBo(Map param) throws ApplicationException;
}
