package com.lanrolin.ccatsida.common.database;

/**
 * DB BO子类的父类<br>
 * <p>Title:     CommDAOBean </p>
 * <p>Description: </p>
 * 
 */

public class CommDAOBean {
	/**
	 * These fields are only read here. Subclasses must assign them, or the getters return null or
	 * 0.
	 */
	protected String reportTitle;//标题 
	protected int Total;//总共记录条数
	protected String FootPage;//分页组件
	protected String Nowpagestr;//当前页
	protected int PageSize;//每页显示条数
	public CommDAOBean() {
	}
	/**
	 * 取得处理总数
	 * @return
	 */
	public int getTotal() {
		return Total;
	}
	/**
	 * 取得标题
	 * @return
	 */
	public String getreportTitle() {
		return reportTitle;
	}
	/**
	 * 取得分页信息
	 * @return
	 */
	public String getFootPage() {
		return FootPage;
	}
	/**
	 * 取得当前页数
	 * @return
	 */
	public String getNowpagestr() {
		return Nowpagestr;
	}

}
