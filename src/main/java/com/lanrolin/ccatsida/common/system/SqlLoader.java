/*
 * Caches SQL text and type from the PUB_SQLCOMMAND table in one static map keyed by command ID,
 * built when the lazily created singleton is constructed. Each entry joins command and type with
 * the "~.~" separator, which getCommand and getSQLType split apart again. reLoadSql refreshes one
 * entry from the database. getSqlCommandList runs a paged listing and keeps its page footer in an
 * instance field for genFootPage.
 */
package com.lanrolin.ccatsida.common.system;

import com.lanrolin.ccatsida.common.database.CommBOBean;
import com.lanrolin.ccatsida.common.database.DAOFactory;
import com.lanrolin.ccatsida.common.database.ParamObject;
import com.lanrolin.ccatsida.common.database.ResultWrap;
import com.lanrolin.ccatsida.common.exception.ApplicationException;
import com.lanrolin.ccatsida.common.util.StringUtils;

import java.sql.Types;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

public class SqlLoader
    extends Loarder {

    private static SqlLoader instance = null;

    /**
     * Stays null when the constructor's query fails, which makes getInstance rebuild on the next
     * call.
     */
    private static HashMap commandMap = null;

    private String footPage;

    private SqlLoader() {
        try {
            ResultWrap rsResult = queryCommands(new Properties());
            commandMap = new HashMap();
            for (int i = 0; i < rsResult.length(); i++) {
                String commandID = StringUtils.nullToEmptyOfObject(rsResult.
                    getRecord(i).
                    getValue("COMMANDID"));
                String command = StringUtils.nullToEmptyOfObject(rsResult.
                    getRecord(i).
                    getValue("COMMAND"));
                String sqltype = StringUtils.nullToEmptyOfObject(rsResult.
                    getRecord(i).
                    getValue("SQLTYPE"));
                // For example, ID 10000 with command "SELECT 1" and type "S" is stored as "SELECT
                // 1~.~S"; a repeated ID keeps the last row read.
                commandMap.put(commandID, command + "~.~" + sqltype);
            }
        } catch (ApplicationException ae) {
            ae.printStackTrace();
        }
    }


    public static SqlLoader getInstance() {

        // 命令表没有建成时重新建立
        if (instance == null || commandMap == null) {
            instance = new SqlLoader();
        }
        return instance;

    }

    public String getCommand(String commandID) {
        String commandAndSQLtype = StringUtils.nullToEmptyOfObject(commandMap.
            get(commandID));
        // An ID not in the map yields "", where indexOf is -1 and substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        int cnt = commandAndSQLtype.indexOf("~.~");
        commandAndSQLtype = commandAndSQLtype.substring(0, cnt);
        return commandAndSQLtype;
    }


    public String getSQLType(String commandID) {
        String SQLType = StringUtils.nullToEmptyOfObject(commandMap.get(
            commandID));
        // Adding 3 skips the separator: in "SELECT 1~.~S" the separator starts at 8, so the type
        // is read from 11 and comes out as "S".
        int cnt = SQLType.indexOf("~.~") + 3;
        SQLType = SQLType.substring(cnt);
        return SQLType;
    }

    public synchronized void reLoadSql(String commandID) throws
        ApplicationException {

        Properties pro = new Properties();

        pro.put("commandID", commandID);

        ResultWrap rsResult = queryCommands(pro);

        // 模糊查询可能返回多行,取编号相同的一行
        int iRow = 0;
        // Only an exact match counts: asking for 100 may also bring back 1000 and 2100 from the
        // LIKE test, and those rows are passed over.
        while (iRow < rsResult.length() && !commandID.equals(StringUtils.nullToEmptyOfObject(rsResult.getRecord(iRow).getValue("COMMANDID"))))
            iRow++;
        if (iRow == rsResult.length())
            throw new ApplicationException("没有找到SQL命令" + commandID);
        String retCommandID = StringUtils.nullToEmptyOfObject(rsResult.
            getRecord(iRow).
            getValue("COMMANDID"));
        String retCommand = StringUtils.nullToEmptyOfObject(rsResult.getRecord(iRow).
            getValue("COMMAND"));
        String retSQLType = StringUtils.nullToEmptyOfObject(rsResult.getRecord(iRow).
            getValue("SQLTYPE"));

        // Replaces or adds the entry in the static map that every caller of getInstance reads.
        commandMap.put(retCommandID, retCommand + "~.~" + retSQLType);
    }

    public ResultWrap getSqlCommandList(Properties pro) throws
        ApplicationException {
        // v_pageName goes only to the footer builder. Page selects the page and defaults to 1; a
        // non-numeric value throws NumberFormatException.
        String pageName = pro.getProperty("v_pageName", "");
        String commandID = pro.getProperty("commandID", "");
        int pageNum;
        Hashtable hashtable = new Hashtable();
        String sqlString =
            "SELECT COMMANDID,COMMAND,SQLTYPE,COMMANDDESC,CREATOR,TO_CHAR(CREATETIME,'YYYY-MM-DD HH24:MI:SS') CREATETIME," +
            "TO_CHAR(MODIFYTIME,'YYYY-MM-DD HH24:MI:SS') MODIFYTIME,USEFLAG FROM PUB_SQLCOMMAND " +
            "WHERE COMMANDID LIKE '%' || TRIM(?)|| '%' OR ? IS NULL";
        ParamObject paramObject = new ParamObject("i_commandID", Types.VARCHAR,
                                                  0, commandID);
        // Both placeholders take the same ID: the first fills the LIKE pattern, the second the IS
        // NULL test.
        hashtable.put(new Integer(1), paramObject);
        paramObject = new ParamObject("i_commandID", Types.VARCHAR, 0,
                                      commandID);
        hashtable.put(new Integer(2), paramObject);
        String stPage = pro.getProperty("Page", "");
        int pageNo = stPage.equals("") ? 1 : Integer.parseInt(stPage);
        // Pages hold 15 rows, and the same size is passed to getFootPage along with the total row
        // count.
        ResultWrap rs = DAOFactory.getDAOFactory().createCommonDAO().
            queryResultSQLPage(sqlString, hashtable, 15, pageNo);
        pageNum = rs.getrsTotalrows();
        CommBOBean comm = new CommBOBean();
        // Overwritten by each listing, so genFootPage returns the latest footer, or null before
        // the first listing.
        footPage = comm.getFootPage(pageNum, 15, pageNo, pageName);
        return rs;
    }

    public String genFootPage() {
        return footPage;
    }

    /**
     * Used by the constructor (with empty Properties) and by reLoadSql; unlike getSqlCommandList,
     * it calls queryResultSQL with no page size.
     */
    private static ResultWrap queryCommands(Properties pro) throws
        ApplicationException {

        String commandID = pro.getProperty("commandID", "");

        ParamObject param = null;

        Hashtable params = new Hashtable();

        String sqlString =
            "SELECT COMMANDID,COMMAND,SQLTYPE,COMMANDDESC,CREATOR,TO_CHAR(CREATETIME,'YYYY-MM-DD HH24:MI:SS') CREATETIME," +
            "TO_CHAR(MODIFYTIME,'YYYY-MM-DD HH24:MI:SS') MODIFYTIME,USEFLAG FROM PUB_SQLCOMMAND " +
            "WHERE COMMANDID LIKE '%' || TRIM(?)|| '%' OR ? IS NULL";

        param = new ParamObject("i_commandID", Types.VARCHAR, 0, commandID);

        params.put(new Integer(1), param);

        param = new ParamObject("i_commandID", Types.VARCHAR, 0, commandID);

        params.put(new Integer(2), param);

        ResultWrap data = DAOFactory.getDAOFactory().createCommonDAO().
            queryResultSQL(sqlString, params);

        return data;
    }

    /**
     * Prints the cached command and type for ID 10000, reloads that entry, then prints the command
     * again.
     */
    public static void main(String[] args) {

        System.out.println(getInstance().getCommand("10000"));
        System.out.println(getInstance().getSQLType("10000"));
        try {
            getInstance().reLoadSql("10000");
            System.out.println(getInstance().getCommand("10000"));
        } catch (ApplicationException ae) {
            ae.printStackTrace();
        }
    }

}
