/*
 * Builds HTML pagination footers for list pages and keeps the last one in footPage. The page count
 * is a ceiling division of total by the page size, so total must be set, through setTotal or a
 * recCount overload, before a footer is built. Two builders give first/previous/next/last links
 * plus page and page-size selects, aimed at a form named thisForm or at document.forms[0]. Those
 * links work by choosing an option in the Page select and submitting the form. A third builder
 * gives numbered links in groups of pageSize pages that pass Page in the query string.
 */
package com.lanrolin.ccatsida.common.database;

import java.util.Properties;

/**
 * 公共的业务父类<br>
 * <p>Title:     CommBOBean </p>
 * <p>Description:</p>
 */

public class CommBOBean {
    /**
     * Read by every footer builder to work out the page count; the three-argument getFootPage uses
     * whatever value was set here before the call.
     */
    protected int total;//总共记录条数
    protected String reportTitle = "";//标题
    /**
     * Overwritten by each builder with the HTML it made, so the no-argument getter returns the
     * most recent footer without building it again.
     */
    protected String footPage = "";//分页组件
    /**
     * 数字分页时每组显示的页码数
     */
    private int pageSize = 5;

    public int getTotal() {
        return this.total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public String getReportTitle() {
        return this.reportTitle;
    }

    public void setReportTitle(String reportTitle) {
        this.reportTitle = reportTitle;
    }

    public String getFootPage() {
        return this.footPage;
    }

    /*
     *返回分页组件
     */
    public String getFootPage(int P_PageSize,int currentPage,String action) {
        // Uses the total already stored, with no extra query variables, so setTotal must come
        // first or the count from an earlier call is used.
        return buildFootPage(P_PageSize, currentPage, action, "", null);
    }
    public String getFootPage(int recCount, int P_PageSize,int currentPage,String action) {
        // Stores the record count first because buildFootPage takes its page count from the field,
        // not from a parameter.
        this.total = recCount;
        return buildFootPage(P_PageSize, currentPage, action, "", null);
    }

    /**
     * 分页组件(不指定表单名，使用 document.forms[0])
     * @param recCount   int       总记录条数
     * @param P_PageSize int       每页记录条数
     * @param nowpagestr int       当前页
     * @param Action     String    action
     */
    public String getNoFormNameFootPage(int recCount, int P_PageSize, int nowpagestr, String Action) {
        // Overwritten so that getTotal and the summary text both reflect this count after the
        // call.
        this.total = recCount;
        String action = Action;
        String strVar = "";
        // Filled by ceiling division, e.g. total 23 with P_PageSize 10 gives (23+9)/10 = 3;
        // P_PageSize must be positive, as 0 throws ArithmeticException.
        int P_TotalPage = 0; // 总页数
        int i = 0;
        StringBuffer sb = new StringBuffer("");
        StringBuffer sb1 = new StringBuffer("");
//      总页数计算
        P_TotalPage = (total + (P_PageSize - 1)) / P_PageSize;

        //参数重置
        if (strVar != "") {
            sb1.append(strVar);
        }

        StringBuffer varName = new StringBuffer("");
        if (!(sb1.toString()).equals("")) {
            varName.append("?").append(sb1);
        }

        // Navigation is emitted only when there are two or more pages; with zero or one page only
        // the summary is shown, e.g. total 0 gives 0 pages and 0 records.
        if (P_TotalPage > 1) {
            sb.append("<div align='right'>");
            if (nowpagestr > 1) {
                sb.append("<a href=\"javascript:document.forms[0].action='").append(action).append(varName).append("';document.forms[0].Page.options[0].selected = 'selected'; document.forms[0].submit();\">首页</a>&nbsp;&nbsp;");
                // Option indexes are zero-based while pages start at 1, so the previous page is
                // index nowpagestr-2: on page 3 this selects index 1, which is page 2.
                sb.append("<a href=\"javascript:document.forms[0].action='").append(action).append(varName).append("';document.forms[0].Page.options[").append(nowpagestr - 1 - 1).append("].selected = 'selected'; document.forms[0].submit();\">上一页</a>&nbsp;");
            } else {
                sb.append("首页&nbsp;&nbsp;上一页&nbsp;");
            }

            if (nowpagestr < P_TotalPage) {
                // Index nowpagestr is the next page: on page 3, index 3 holds option 4.
                sb.append("<a href=\"javascript:document.forms[0].action='").append(action).append(varName).append("';document.forms[0].Page.options[").append(nowpagestr).append("].selected = 'selected'; document.forms[0].submit();\">下一页</a>&nbsp;&nbsp;");
                // The last index is worked out in the browser from the option count, so it follows
                // the select built below.
                sb.append("<a href=\"javascript:document.forms[0].action='").append(action).append(varName).append("';document.forms[0].Page.options[document.forms[0].Page.options.length - 1").append("].selected = 'selected'; document.forms[0].submit();\">末页</a>&nbsp;&nbsp;");
            } else {
                sb.append("下一页&nbsp;&nbsp;末页&nbsp;&nbsp;");
            }

            if (P_TotalPage > 1) {
                sb.append("直接查看第<select name='Page' id='Page' class='form-select' onchange=\"javascript:document.forms[0].action='").append(action).append(varName).append("';document.forms[0].submit()\">");
                // One option per page in order, so option i sits at index i-1, the layout the link
                // indexes above depend on; the current page is preselected.
                for (i = 1; i <= P_TotalPage; i++) {
                    if (i == nowpagestr) {
                        sb.append("<option selected>").append(i).append("</option>");
                    } else {
                        sb.append("<option >").append(i).append("</option>");
                    }
                }
                sb.append("</select>页 ");
                // Changing the page size also selects the first page option, so the new size
                // starts again from page 1.
                sb.append("每页显示<select name='pageSize' id='pageSize' class='form-select' onchange=\"javascript:document.forms[0].action='").append(action).append(varName).append("';document.forms[0].Page.options[0].selected = 'selected';document.forms[0].submit()\">");
                sb.append(buildPageSizeOptions(new String[]{"5", "10", "20", "50", "100"}, P_PageSize));
                sb.append("</select>条 ");

                sb.append("总共" + Integer.toString(P_TotalPage) + "页," + Integer.toString(total) + "条记录");

            }
            sb.append("</div>");
        } else { //系统无记录或者只有1页时显示
            sb.append("<div align='right'>");
            sb.append("总共" + Integer.toString(P_TotalPage) + "页," + Integer.toString(total) + "条记录");
            sb.append("</div>");
        }
        this.footPage = sb.toString();
        return this.footPage;
    }

    //数字页码分页组件，页码按组显示
    public String getNumFootPage(int recCount, int P_PageSize, int nowpage, String action) {

        // Stored so that getTotal matches the footer just built.
        this.total = recCount;
        String varName = "";
        String strVar = "";
        int P_TotalPage = 0; // 总页数

        int StartPageNum = 0;
        int EndPageNum = 0;
        StringBuffer sb = new StringBuffer("");
        StringBuffer sb1 = new StringBuffer("");
//      总页数计算
        P_TotalPage = (total + (P_PageSize - 1)) / P_PageSize;
        //参数重置
        if (strVar != "") {
            sb1.append(strVar).append("&");
        }

        varName = sb1.toString();

        // Unlike the other builders, this footer is an empty string when there are zero or one
        // pages.
        if (P_TotalPage > 1) {
            sb.append("<div align='right'>");
            //把页数分割成组
            if (nowpage <= this.pageSize) { //如果属于第一组
                StartPageNum = 1;
            } else { //如果不属于第一组
                // Finds the first page of the group holding nowpage; with pageSize 5, page 7 gives
                // n=1, m=2, start 6, and page 10 gives n=2, m=0, start (2-1)*5+1 = 6, so pages 6
                // to 10 share a group.
                int n = nowpage / this.pageSize; //解析目前属于第几组
                int m = nowpage % this.pageSize;
                if (m == 0) { //如果是某组最后一页
                    StartPageNum = (n - 1) * this.pageSize + 1;
                } else { //如果是某组不是最后一页
                    StartPageNum = n * this.pageSize + 1;
                }
            }

            // A start beyond pageSize means this is not the first group, so the back link goes to
            // the last page of the previous group, e.g. start 6 links to page 5.
            if (StartPageNum > this.pageSize) {
                sb.append("<a href=\"javascript:document.forms[0].action='").append(action).append("?Page=").append(StartPageNum - 1).append(varName).append("'; document.forms[0].submit();\"><<&nbsp;&nbsp").append("</a>&nbsp;&nbsp;");
            } else {
                sb.append("<<&nbsp;&nbsp");
            }

            // The group end is cut off at the last page: start 6 with 8 pages gives end 8, not 10.
            if (P_TotalPage >= (StartPageNum + this.pageSize - 1)) {
                EndPageNum = StartPageNum + this.pageSize - 1;
            } else {
                EndPageNum = P_TotalPage;
            }

            for (int i = StartPageNum; i <= EndPageNum; i++) {
                if (nowpage == i) {
                    // The current page is plain text rather than a link.
                    sb.append(i).append("&nbsp;&nbsp;");
                } else {
                    sb.append("<a href=\"javascript:document.forms[0].action='").append(action).append("?Page=").append(i).append(varName).append("'; document.forms[0].submit();\">").append(i).append("</a>&nbsp;&nbsp;");
                }
            }

            // The forward link appears only if pages remain after this group and goes to the first
            // page of the next one, e.g. start 6 links to 11.
            if (P_TotalPage > (StartPageNum + this.pageSize - 1)) {
                sb.append("<a href=\"javascript:document.forms[0].action='").append(action).append("?Page=").append(StartPageNum + this.pageSize).append(varName).append("'; document.forms[0].submit();\">>>&nbsp;&nbsp").append("</a>&nbsp;&nbsp;");
            } else {
                sb.append(">>&nbsp;&nbsp");
            }
            sb.append("</div>");
        }//if (P_TotalPage > 1)

        this.footPage = sb.toString();
        return this.footPage;
    }

    /**
     * 创建分页组件
     *
     * @param P_PageSize  int		每页记录条数
     * @param nowpagestr  int       当前页
     * @param action      String    action
     * @param strVar      String    外部变量字符串
     * @param props       Properties 自定义参数
     * @return String
     */

    private String buildFootPage(int P_PageSize, int nowpagestr, String action, String strVar, Properties props) {

        // Works like getNoFormNameFootPage but targets a form named thisForm and always adds "?"
        // after action; the same ceiling page count applies and P_PageSize must be positive.
        int P_TotalPage = 0; // 总页数
        int i = 0;
        StringBuffer sb = new StringBuffer("");
        StringBuffer sb1 = new StringBuffer("");
//      总页数计算
        P_TotalPage = (total + (P_PageSize - 1)) / P_PageSize;

        //参数重置
        if (strVar != "") {
            // A non-empty strVar is added after the "?" with a trailing "&", so the action URL
            // becomes action?strVar&.
            sb1.append(strVar).append("&");
        }

        if (P_TotalPage > 1) {
            sb.append("<div align='right'>");
            if (nowpagestr > 1) {
                sb.append("<a href=\"javascript:document.thisForm.action='").append(action).append("?").append(sb1).append("';document.thisForm.Page.options[0].selected = 'selected'; document.thisForm.submit();\">首页</a>&nbsp;&nbsp;");
                // Same zero-based index shift as the other builder: page 3 selects index 1.
                sb.append("<a href=\"javascript:document.thisForm.action='").append(action).append("?").append(sb1).append("';document.thisForm.Page.options[").append(nowpagestr - 1 - 1).append("].selected = 'selected'; document.thisForm.submit();\">上一页</a>&nbsp;");
            } else {
                sb.append("首页&nbsp;&nbsp;上一页&nbsp;");
            }

            if (nowpagestr < P_TotalPage) {
                sb.append("<a href=\"javascript:document.thisForm.action='").append(action).append("?").append(sb1).append("';document.thisForm.Page.options[").append(nowpagestr).append("].selected = 'selected'; document.thisForm.submit();\">下一页</a>&nbsp;&nbsp;");
                sb.append("<a href=\"javascript:document.thisForm.action='").append(action).append("?").append(sb1).append("';document.thisForm.Page.options[thisForm.Page.options.length - 1").append("].selected = 'selected'; document.thisForm.submit();\">末页</a>&nbsp;&nbsp;");
            } else {
                sb.append("下一页&nbsp;&nbsp;末页&nbsp;&nbsp;");
            }

            if (P_TotalPage > 1) {
                sb.append("直接查看第<select name='Page' id='Page' class='form-select' onchange=\"javascript:document.thisForm.action='").append(action).append("?").append(sb1).append("';document.thisForm.submit()\">");
                for (i = 1; i <= P_TotalPage; i++) {
                    if (i == nowpagestr) {
                        sb.append("<option selected>").append(i).append("</option>");
                    } else {
                        sb.append("<option >").append(i).append("</option>");
                    }
                }
                sb.append("</select>页 ");

                // Also resets Page to its first option before submitting, so a new page size
                // starts from page 1.
                sb.append("每页显示<select name='pageSize' id='pageSize' class='form-select' onchange=\"javascript:document.thisForm.action='").append(action).append("?").append(sb1).append("';document.thisForm.Page.options[0].selected = 'selected';document.thisForm.submit()\">");
                sb.append(buildPageSizeOptions(new String[]{"5", "10", "20", "50", "100"}, P_PageSize));
                sb.append("</select>条 ");
                sb.append("总共" + Integer.toString(P_TotalPage) + "页," + Integer.toString(total) + "条记录");
            }
            sb.append("</div>");

        } else { //系统无记录或者只有1页时显示
            sb.append("<div align='right'>");
            sb.append("总共" + Integer.toString(P_TotalPage) + "页," + Integer.toString(total) + "条记录");
            sb.append("</div>");
        }
        this.footPage = sb.toString();
        return this.footPage;
    }

    /**
     * Emits an empty selected option first, then each size, also marking as selected the one equal
     * to pageSize; e.g. pageSize 20 marks "20", while a size not in the list leaves only the blank
     * option selected.
     */
    private static String buildPageSizeOptions(String elements[], int pageSize) {
        StringBuffer res = new StringBuffer("");
        res.append("<option selected>").append("</option>");
        // Reads exactly five entries, so elements needs at least five, each a parsable integer, or
        // an exception is thrown.
        for (int j = 0; j < 5; j++) {
            if (Integer.parseInt(elements[j]) == pageSize)
                res.append("<option selected>").append(elements[j]).append("</option>");
            else
                res.append("<option >").append(elements[j]).append("</option>");
        }
        return res.toString();
    }

}
