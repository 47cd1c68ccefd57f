/*
 * Runs the database protocols for one access code as a BaseOperation. init picks a DbOptBase from
 * DbOptManager, and execute reads sql, sqlId, sqlParam, pageSize and nowPage through
 * paramDocToParam and dispatches on the protocol id. Each recognised protocol ends in a DbOptBase
 * call returning a string, which is wrapped in a map under sqlResult. The static helpers build the
 * XML answer format: an ERROR document for failures and a RESULTSET fragment with FIELDS and
 * ROWDATA for a ResultWrap.
 */
package com.lanrolin.asig.database;

import com.lanrolin.asig.main.BaseOperation;
import com.lanrolin.asig.main.ProtocolParam;
import com.lanrolin.ccatsida.common.database.CommonRecord;
import com.lanrolin.ccatsida.common.database.ResultWrap;
import com.lanrolin.ccatsida.common.exception.ApplicationException;
import com.lanrolin.ccatsida.common.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbOptProxy extends BaseOperation {
    /**
     * Set by init; the public execute methods dereference it, so they need a successful init
     * first.
     */
    private DbOptBase  base;

    @Override
    protected int init(ProtocolParam baseParam_) {
        super.init(baseParam_);
        // Falls back to the main entry when this access code has no connection of its own; only if
        // main is also missing does init fail with -1.
        String baseAccessCode=baseParam.getAccessCode();
        if(DbOptManager.getInstance().getDbOptBaseArry().get(baseAccessCode)==null){
            baseAccessCode="main";
        }
        if(DbOptManager.getInstance().getDbOptBaseArry().get(baseAccessCode)==null){
            this.appendErrorMessage("ASIG基本配置出错,没有配置数据连接!");
            return -1;
        }
        // Each proxy gets its own DbOptBase constructed from the configured one rather than
        // holding the shared map entry itself.
        base = new DbOptBase(
                (DbOptBase) DbOptManager.getInstance().getDbOptBaseArry().get(baseAccessCode));
        return 0;
    }

    @Override
    protected Map execute(String protocolId_) {
        HashMap paramHash=new HashMap();
        paramDocToParam(paramHash,protocolId_,"sql","String");
        paramDocToParam(paramHash,protocolId_,"sqlId","String");
        paramDocToParam(paramHash,protocolId_,"sqlParam","String");
        paramDocToParam(paramHash,protocolId_,"pageSize","Integer");
        paramDocToParam(paramHash,protocolId_,"nowPage","Integer");
        String sql=null;
        if(paramHash.get("sql")!=null)
            sql=(String)paramHash.get("sql");
        String sqlId=null;
        if(paramHash.get("sqlId")!=null)
            sqlId=(String)paramHash.get("sqlId");
        String sqlParam=null;
        if(paramHash.get("sqlParam")!=null)
            sqlParam=(String)paramHash.get("sqlParam");
        // Defaults when the parameter is absent: pageSize Integer.MAX_VALUE and nowPage 1.
        int pageSize=Integer.MAX_VALUE;
        if(paramHash.get("pageSize")!=null)
            pageSize= (Integer)paramHash.get("pageSize");
        int nowPage=1;
        if(paramHash.get("nowPage")!=null)
            nowPage= (Integer)paramHash.get("nowPage");
        String sqlResult=null;
        // executeSql and executeSqlEx need sqlId, the other protocols need sql; a missing required
        // value or an unknown protocol id returns null instead of a map.
        if (protocolId_.equals("executeSql")) {
            if (sqlId==null) {
                return null;
            }
            // sqlParam is parsed by DbOptBase.toSqlParamFromString into the two-dimensional array
            // the base methods take.
            sqlResult = executeSql(sqlId, DbOptBase.toSqlParamFromString(sqlParam));
        }else if (protocolId_.equals("executeSqlEx")) {
            if (sqlId==null) {
                return null;
            }
            sqlResult = executeSqlEx(sqlId, DbOptBase.toSqlParamFromString(sqlParam),pageSize,nowPage);
        }else if (protocolId_.equals("executeQuery")) {
            if (sql==null) {
                return null;
            }
            sqlResult = executeQuery(sql);
        }else if (protocolId_.equals("executeQueryEx")) {
            if (sql==null) {
                return null;
            }
            sqlResult = executeQueryEx(sql, pageSize, nowPage);
        } else if (protocolId_.equals("executeQueryOra")) {
            if (sql==null) {
                return null;
            }
            sqlResult = executeQueryOra(sql, pageSize, nowPage);
        } else if (protocolId_.equals("executeUpdate")) {
            if (sql==null) {
                return null;
            }
            sqlResult = executeUpdate(sql);
        } else if (protocolId_.equals("executeProcedure")) {
            if (sql==null) {
                return null;
            }
            sqlResult = executeProcedure(sql, DbOptBase.toSqlParamFromString(sqlParam));
        } else if (protocolId_.equals("executeProcedureEx")) {
            if (sql==null) {
                return null;
            }
            sqlResult = executeProcedureEx(sql, DbOptBase.toSqlParamFromString(sqlParam),pageSize,nowPage);
        } else {
            return null;
        }
        StringBuffer sBody=new StringBuffer();
        HashMap map=new HashMap();
        sBody.append(sqlResult);
        // The result is stored as a StringBuffer, not a String, under the key sqlResult.
        map.put("sqlResult", sBody);
        return map;
    }

    /**
     * Each of the wrappers below forwards to the same-named DbOptBase method with
     * getErrorMessage() added as the last argument.
     */
    public String executeQuery(String sql_) {
        return base.executeQuery(sql_, getErrorMessage());
    }

    public String executeQueryEx(String sql_, int pageSize_, int nowPage_) {
        return base.executeQueryEx(sql_, pageSize_, nowPage_, getErrorMessage());
    }

    public String executeQueryOra(String sql_, int pageSize_, int nowPage_) {
        return base.executeQueryOra(sql_, pageSize_, nowPage_, getErrorMessage());
    }

    public String executeUpdate(String sql_) {
        return base.executeUpdate(sql_, getErrorMessage());
    }

    public String executeProcedure(String sql_, String[][] sqlparam_) {
        return base.executeProcedure(sql_, sqlparam_, getErrorMessage());
    }

    public String executeProcedureEx(String sql_, String[][] sqlparam_,
            int pageSize_, int nowPage_) {
        return base.executeProcedureEx(sql_, sqlparam_, pageSize_, nowPage_,
                getErrorMessage());
    }

    public String executeSql(String sqlId_) {
        return base.executeSql(sqlId_, getErrorMessage());
    }

    public String executeSql(String sqlId_, String[][] sqlParamArry_) {
        return base.executeSql(sqlId_, sqlParamArry_, getErrorMessage());
    }

    public String executeSqlEx(String sqlId_, String[][] sqlParamArry_,
            int pageSize_, int nowPage_) {
        return base.executeSqlEx(sqlId_, sqlParamArry_, pageSize_, nowPage_,
                getErrorMessage());
    }

    /**
     * Builds a complete document declaring GBK encoding with one ERROR element; the text goes
     * through StringUtils.escapeForXML before it lands in the MESSAGE attribute.
     */
    public static String createErrDescXml(String errDesc) {
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\"  encoding=\"GBK\"?>\n<SERVICE>\n");
        sb.append("<ERROR MESSAGE=\""
                + StringUtils.escapeForXML(errDesc) + "\"/>");
        sb.append("\n</SERVICE>");
        return sb.toString();
    }

    public static String setResultRow(String name, ResultWrap wrap)
            throws ApplicationException {
        // A null wrap yields an empty string, so callers can concatenate results without a null
        // check.
        if (wrap == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        // ROWCOUNT comes from getrsTotalrows, while the ROW elements below come from length(), so
        // the two numbers are read separately.
        sb.append("<RESULTSET NAME = \"" + name + "\" ROWCOUNT = \""
                + wrap.getrsTotalrows() + "\"" + " ><FIELDS>");
        List colNames = wrap.getMetaData();
        for (int i = 0; i < colNames.size(); i++) {
            String colName = colNames.get(i).toString();
            // Field and attribute names are upper-cased, so a column id appears as FIELD
            // NAME="ID".
            colName = colName.toUpperCase();
            sb.append("<FIELD NAME=\"" + colName + "\" />");
        }
        sb.append("</FIELDS>");
        if (wrap.length() > 0) {
            CommonRecord row = wrap.getRecord(0);
            // The column count is taken from the first record and reused for every row.
            int colNum = row.getFieldCount();
            sb.append("<ROWDATA>");
            for (int i = 0; i < wrap.length(); i++) {
                row = wrap.getRecord(i);
                sb.append("<ROW");
                try {
                    // Columns are read 1-based, hence k + 1; each value goes through
                    // nullToEmptyOfObject and escapeForXML before being quoted as an attribute.
                    for (int k = 0; k < colNum; k++) {
                        String colName = row.getColName(k + 1);
                        sb.append(" " + colName.toUpperCase() + "=\""
                                + StringUtils.escapeForXML(StringUtils.nullToEmptyOfObject(row.getValue(k + 1))) + "\"");
                    }
                } catch (Exception e) {
                    // Any failure while reading a row is rethrown as ApplicationException whose
                    // message points to duplicate column names.
                    throw new ApplicationException("取结果失败,可能是因为有同名的列.", e);
                }
                sb.append("/>");
            }
            sb.append("</ROWDATA>");
        }
        sb.append("</RESULTSET>");
        return sb.toString();
    }

}
