/*
 * Runs one paged query through a DAO from DAOFactory and renders an HTML pager for it. Results are
 * fetched lazily: ReadResult fills results, a map keyed by parameter name, and the ReadList and
 * ReadValue readers call it when results is still null. ReadList and ReadSQLList set total, which
 * getPageTotal and getFootPage depend on, so a reader must run before the footer is built.
 * getFootPage emits links and a page select that set the action of a form named thisForm and then
 * submit it.
 */
package com.lanrolin.ccatsida.common.database;

import com.lanrolin.ccatsida.common.exception.ApplicationException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class DAOPageManager {
	private int pageSize;
	/**
	 * 1-based; the footer treats page 1 as the first page.
	 */
	private int currentPage;
	private int total;
	private String pageUrl;
	private String sql;
	private Properties params;
	private String extraParams;
	/**
	 * Query parameters keyed by Integer from 1 up to size(); the readers scan them in that order,
	 * and type -10 marks a result-set parameter.
	 */
	private Hashtable paramObjects;
	/**
	 * Empty until getFootPage sets it to the query string plus "Page=" and the current page.
	 */
	private String nowPageStr;
	private Hashtable results;

	public DAOPageManager(int pageSize, int currentPage, String pageUrl,
			String sql, Hashtable paramObjects) {
		this.currentPage = currentPage;

		this.pageUrl = pageUrl;
		this.pageSize = pageSize;
		this.sql = sql;
		this.paramObjects = paramObjects;
		this.nowPageStr = "";
	}

	public DAOPageManager(int pageSize, int currentPage, String pageUrl,
			Properties params, String sql, Hashtable paramObjects) {
		this.currentPage = currentPage;

		this.pageUrl = pageUrl;
		this.pageSize = pageSize;
		this.sql = sql;
		this.paramObjects = paramObjects;
		this.params = params;
		this.nowPageStr = "";
	}

	public DAOPageManager(int pageSize, int currentPage, String pageUrl,
			String extraparams, String sql, Hashtable paramObjects) {
		this.currentPage = currentPage;

		this.pageUrl = pageUrl;
		this.pageSize = pageSize;
		this.sql = sql;
		this.paramObjects = paramObjects;

		this.extraParams = extraparams;
		this.nowPageStr = "";
	}

	public Hashtable ReadResult() throws ApplicationException {
		this.results = DAOFactory.getDAOFactory().createCommonDAO()
				.queryHashtableSetPage(this.sql, this.paramObjects,
						this.pageSize, this.currentPage);
		return this.results;
	}

	/**
	 * Unlike ReadResult, this uses the DAO's single-set paging call and takes total from it,
	 * without caching anything in results.
	 */
	public ResultWrap ReadSQLList() throws ApplicationException {
		DataBaseDAO dao = DAOFactory.getDAOFactory().createCommonDAO();

		ResultWrap rs = dao.queryResultSQLPage(this.sql, this.paramObjects,
				this.pageSize, this.currentPage);
		this.total = rs.getrsTotalrows();

		return rs;
	}

	public ResultWrap ReadList() throws ApplicationException {
		// Returns the set of the first parameter of type -10, or null if there is none.
		for (int i = 1; i <= this.paramObjects.size(); ++i) {
			ParamObject paramObject = (ParamObject) this.paramObjects
					.get(new Integer(i));

			if (paramObject.getType() == -10)
				return ReadList(paramObject.getName());
		}

		return null;
	}

	public ResultWrap ReadList(String setname) throws ApplicationException {
		if (this.results == null)
			ReadResult();
		// A setname with no entry in results gives null here, and the next line then throws
		// NullPointerException.
		ResultWrap rs = (ResultWrap) this.results.get(setname);
		this.total = rs.getrsTotalrows();

		return rs;
	}

	public ResultWrap ReadList(int setnum) throws ApplicationException {
		if (this.results == null) {
			ReadResult();
		}
		// j counts only the result-set parameters, so setnum is the 1-based position among them.
		// With parameter 1 of another type and parameter 2 of type -10, ReadList(1) finds the set.
		int j = 0;
		for (int i = 1; i <= this.paramObjects.size(); ++i) {
			ParamObject paramObject = (ParamObject) this.paramObjects
					.get(new Integer(i));

			if ((paramObject.getType() == -10) && (setnum == ++j))
				return ReadList(paramObject.getName());
		}
		return null;
	}

	public String ReadValue(String No) throws ApplicationException {
		if (this.results == null) {
			ReadResult();
		}

		// Returns the string form of the stored value; an unknown key ends in
		// NullPointerException.
		return this.results.get(No).toString();
	}

	public int getTotal() {
		return this.total;
	}

	public int getPageTotal() {
		// pageSize must not be zero. Example: total 25 with pageSize 10 gives 25 % 10 = 5, so 25 /
		// 10 + 1 = 3 pages, while total 20 gives exactly 2.
		if (this.total % this.pageSize == 0)
			return (this.total / this.pageSize);

		return (this.total / this.pageSize + 1);
	}

	public String getNowpagestr() {
		return this.nowPageStr;
	}

	public int getCurrentPage() {
		return this.currentPage;
	}

	public String getFootPage() {
		StringBuffer fstr = new StringBuffer("");
		StringBuffer pstr = new StringBuffer("");

		// pstr collects the extra parameters and then each params entry as key=value&, e.g.
		// "a=1&b=2&", so "Page=" can be appended directly.
		if (this.extraParams != null && !this.extraParams.equals(""))
			pstr.append(this.extraParams).append("&");
		if (this.params != null) {
			Enumeration enum1 = this.params.keys();
			while (enum1.hasMoreElements()) {
				String key = (String) enum1.nextElement();
				pstr.append(key).append("=").append(this.params.getProperty(key)).append("&");
			}

		}

		this.nowPageStr = (pstr + "Page=" + this.currentPage);
		// Both values are escaped because they land inside a single-quoted JavaScript string
		// within a double-quoted href attribute.
		String pageUrlJs = jsAttr(String.valueOf(this.pageUrl));
		String pstrJs = jsAttr(pstr.toString());
		// With one page or none, the footer is an empty string.
		if (getPageTotal() > 1) {
			fstr.append("<table width='100%' border='0' cellpadding='0' cellspacing='0'>") .append("<tr>").append("<td align='right'>");

			// Options are 0-based while pages are 1-based: on page 3 the first-page link selects
			// option 0 (page 1) and the previous link selects option 1 (page 2).
			if (this.currentPage > 1) {
				fstr.append("<a href=\"javascript:document.thisForm.action='")
						.append(pageUrlJs) .append("?")
						.append(pstrJs)
						.append("';document.thisForm.Page.options[0].selected = 'selected';")
						.append(" document.thisForm.submit();\">")
						.append("<font color='blue'>")
						.append("首页</font>") .append("</a>")
						.append("&nbsp;&nbsp;")
						.append("<a href=\"javascript:document.thisForm.action='")
						.append(pageUrlJs) .append("?")
						.append(pstrJs)
						.append("';document.thisForm.Page.options[")
						.append(this.currentPage - 2)
						.append("].selected = 'selected';")
						.append(" document.thisForm.submit();\">")
						.append("<font color='blue'>")
						.append("上一页</font>") .append("</a>")
						.append("&nbsp;");
			} else {
				fstr.append("首页&nbsp;&nbsp;上一页&nbsp;");
			}

			// The next link selects option currentPage, which is page currentPage + 1; the last
			// link selects the final option.
			if (this.currentPage < getPageTotal()) {
				fstr.append("<a href=\"javascript:document.thisForm.action='")
						.append(pageUrlJs) .append("?")
						.append(pstrJs)
						.append("';document.thisForm.Page.options[")
						.append(this.currentPage).append("].selected = 'selected';")
						.append(" document.thisForm.submit();\">")
						.append("<font color='blue'>")
						.append("下一页</font>") .append("</a>")
						.append("&nbsp;&nbsp;")
						.append("<a href=\"javascript:document.thisForm.action='")
						.append(pageUrlJs) .append("?")
						.append(pstrJs)
						.append("';document.thisForm.Page.options[thisForm.Page.options.length - 1")
						.append("].selected = 'selected';")
						.append(" document.thisForm.submit();\">")
						.append("<font color='blue'>")
						.append("末页</font>") .append("</a>")
						.append("&nbsp;&nbsp;");
			} else {
				fstr.append("下一页&nbsp;&nbsp;末页&nbsp;&nbsp;");
			}

			if (getPageTotal() > 1) {
				fstr.append("直接查看第")
						.append("<select name='Page' id='Page' onchange=\"javascript:document.thisForm.action='")
						.append(pageUrlJs) .append("?")
						.append(pstrJs)
						.append("';document.thisForm.submit()\">");

				// One option per page, with the current page pre-selected; changing it submits the
				// form with the chosen page.
				for (int i = 1; i <= getPageTotal(); ++i) {
					if (i == this.currentPage)
						fstr.append("<option selected>").append(i).append("</option>");
					else {
						fstr.append("<option >").append(i) .append("</option>");
					}

				}

				fstr.append("</select>").append("页").append("</td>");
			}

			fstr.append("</tr>").append("</table>");
		}

		return fstr.toString();
	}

	private static String jsAttr(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 0x20 || c == 0x2028 || c == 0x2029
					|| "\\'\"<>&%/".indexOf(c) >= 0) {
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				for (int k = hex.length(); k < 4; k++)
					sb.append('0');
				sb.append(hex);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
