/*
 * Runs SQL Server stored procedures with the same ParamObject maps as the Oracle DAO. Parameters
 * of type -10 get no placeholder: when any are present, the procedure runs with executeQuery and
 * its returned result set becomes each cursor output. queryHashtableSetPage does the work, and the
 * other query methods delegate to it, with Integer.MAX_VALUE meaning no paging. The sequence, SQL
 * paging and LOB methods return fixed values.
 */
package com.lanrolin.ccatsida.common.database;

import com.lanrolin.ccatsida.common.exception.ApplicationException;
import com.lanrolin.ccatsida.common.log.Debug;
import com.lanrolin.ccatsida.common.util.StringUtils;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.Hashtable;

public class SqlserverDAO extends DataBaseDAO
{
  public SqlserverDAO()
  {
    this.rsTotalrows = 0;
  }

  public SqlserverDAO(TransConnection tc)
  {
    this.transconn = tc;
    this.rsTotalrows = 0;
  }

  @Override
  public ResultWrap queryResultSet(String sql, Hashtable params) throws ApplicationException {
    return queryResultSetPage(sql, params, Integer.MAX_VALUE, 1);
  }

  @Override
  public ResultWrap queryResultSetPage(String sql, Hashtable params, int pageRowNum, int pageIndex) throws ApplicationException {
    Hashtable ht = 
      queryHashtableSetPage(sql, params, pageRowNum, pageIndex);
    // Returns the ResultWrap of the first parameter whose type is -10, and throws if there is
    // none.
    for (int i = 1; i <= params.size(); i++) {
      ParamObject paramo = (ParamObject)params.get(new Integer(i));
      if (paramo.getType() == -10) {
        return (ResultWrap)ht.get(paramo.getName());
      }
    }
    throw new ApplicationException("调用参数失败");
  }

  @Override
  public Hashtable queryHashtable(String sql, Hashtable params) throws ApplicationException {
    return queryHashtableSetPage(sql, params, Integer.MAX_VALUE, 1);
  }

  public Hashtable queryHashtableSetPage(String sql, Hashtable params, int pageIndex) throws ApplicationException
  {
    // Uses a fixed page size of 15, so pageIndex 2 yields rows 16 to 30.
    return queryHashtableSetPage(sql, params, 15, pageIndex);
  }

  @Override
  public Hashtable queryHashtableSetPage(String sql, Hashtable params, int pageRowNum, int pageIndex) throws ApplicationException {
    // Set to 1 when any parameter has type -10. It decides between executeQuery and execute.
    int rsFlag = 0;
    this.conn = getConnection();
    Hashtable outObjs = new Hashtable();
    try {
      StringBuffer call = new StringBuffer();
      // A ready-made "{call ...}" string is used as it is; its -10 parameters still set rsFlag.
      if (sql.startsWith("{call ")) {
        call.append(sql);
        for (int i = 1; i <= params.size(); i++)
          if (((ParamObject)params.get(new Integer(i))).getType() == -10) rsFlag = 1;
      } else {
        // Cursor parameters get no placeholder. Parameters (input, output, cursor) for procedure p
        // become {call p(?,?)}. Bindings still use each entry's key as the index, so the indices
        // only line up when cursor entries come after all other entries.
        call.append("{call ").append(sql).append("(");
        int i;
        for (i = 1; i <= params.size(); i++) {
          ParamObject param = (ParamObject)params.get(new Integer(i));
          if (param.getType() == -10)
            rsFlag = 1;
          else {
            call.append("?,");
          }
        }
        // Removes the trailing comma only if one was added, so a call with no placeholders becomes
        // {call p()}.
        if (call.charAt(call.length() - 1) == ',') call.deleteCharAt(call.length() - 1);
        call.append(")}");
      }
      this.stmt = 
        this.conn
        .prepareCall(call
        .toString());

      Debug.out("  ");
      Debug.out("*************存储过程传入参数信息(" + StringUtils.getToday("yyyy-MM-dd HH:mm:ss:S") + ")************");
      Debug.out("存储过程名称： " + call);
      Debug.out("输入参数： ");

      for (int i = 1; i <= params.size(); i++) {
        ParamObject param = 
          (ParamObject)params
          .get(new Integer(i));
        Debug.out("(" + param.getTag() + ")(" + param.getType() + ") " + param.getName() + ":  " + param.getValue());
        switch (param.getTag())
        {
        case 0:
          ((CallableStatement)this.stmt).setObject(i, 
            param.getValue(), 
            param.getType());
          break;
        case 1:
          // A cursor output has no placeholder, so it is neither registered nor bound.
          if (param.getType() == -10) continue;
          ((CallableStatement)this.stmt).registerOutParameter(i, 
            param.getType());
          break;
        case 2:
          // An in/out cursor is skipped entirely here. Other in/out parameters are both bound and
          // registered.
          if (param.getType() != -10) {
            ((CallableStatement)this.stmt).setObject(i, 
              param.getValue(), 
              param.getType());
            ((CallableStatement)this.stmt).registerOutParameter(i, 
              param.getType());
          }
        }
      }
      Debug.out(" ");
      Debug.out("输出参数： ");
      // executeQuery is needed to obtain the procedure's result set when a cursor output is
      // expected.
      if (rsFlag != 0)
        this.rs = ((CallableStatement)this.stmt).executeQuery();
      else {
        ((CallableStatement)this.stmt).execute();
      }

      for (int i = 1; i <= params.size(); i++) {
        ParamObject param = (ParamObject)params.get(new Integer(i));
        switch (param.getTag())
        {
        case 1:
        case 2:
          switch (param.getType())
          {
          case -10:
            ResultWrap rw = null;
            if (pageRowNum == Integer.MAX_VALUE) {
              // Every -10 output is built from the same this.rs. The page window runs from
              // pageRowNum*(pageIndex-1)+1 to pageRowNum*pageIndex, so 10 and 3 give rows 21 to
              // 30.
              rw = new ResultWrap(this.rs);
            } else {
              rw = new ResultWrap(this.rs, pageRowNum * (pageIndex - 1) + 1, 
                pageRowNum * pageIndex);
            }

            this.rsTotalrows = rw.getrsTotalrows();
            outObjs.put(param.getName(), rw);
            break;
          default:
            String value = 
              ((CallableStatement)this.stmt)
              .getString(i);
            // Null outputs are left out because Hashtable rejects null values.
            if (value != null) {
              Debug.out("(" + param.getTag() + ")(" + param.getType() + ") " + param.getName() + ":  " + value.trim());
              outObjs.put(param.getName(), value);
            }
          }
        }
      }

      rsClose();
      stmtClose();
      Debug.out("***************************************");
      Debug.out("  ");
      return outObjs;
    } catch (SQLException sqle) {
      Debug.out(sqle);
      throw new ApplicationException("数据库信息调用失败", sqle);
    } finally {
      // Close errors are swallowed so that they never replace the value being returned or the
      // exception being thrown.
      try {
        rsClose();
      }
      catch (Exception ex)
      {
      }
      try {
        stmtClose(); } catch (Exception ex) {
      }
      try {
        closeConnection(); } catch (Exception ex) {
      }
    }
  }

  /**
   * This method and the three below return fixed values (0 or null) without touching the database.
   */
  @Override
  public long getNexSequence(String sequenceName) {
    return 0L;
  }

  @Override
  public ResultWrap queryResultSQLPageEx(String headSql, String tailSql, Hashtable param, int pageRowNum, int pageIndex)
  {
    return null;
  }

  @Override
  public ResultWrap queryResultSQLPage2(String headSql, String tailSql, Hashtable param, int pageRowNum, int pageIndex)
  {
    return null;
  }

  @Override
  public int updatelob(String sql, Hashtable params) {
    return 0;
  }
}
