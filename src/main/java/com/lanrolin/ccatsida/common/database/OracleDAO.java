/*
 * Runs Oracle stored procedures and plain SQL using the conn, stmt and rs fields inherited from
 * DataBaseDAO, with parameters passed as ParamObject maps keyed 1..n. queryHashtableSetPage does
 * the core work. It builds a call string, binds inputs and registers outputs according to each
 * parameter's tag, then executes. Afterwards it collects output values by parameter name and turns
 * cursor outputs into paged ResultWrap objects. The other procedure query methods delegate to it,
 * using Integer.MAX_VALUE as the page size to mean no paging. updatelob streams LOB values into a
 * selected row, and the SQL page helpers wrap a query in rownum bounds.
 */
package com.lanrolin.ccatsida.common.database;

import com.lanrolin.ccatsida.common.exception.ApplicationException;
import com.lanrolin.ccatsida.common.log.Debug;
import com.lanrolin.ccatsida.common.util.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Hashtable;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

public class OracleDAO extends DataBaseDAO
{
  public OracleDAO()
  {
    this.rsTotalrows = 0;
  }

  public OracleDAO(TransConnection tc)
  {
    this.transconn = tc;
    this.rsTotalrows = 0;
  }

  @Override
  public ResultWrap queryResultSet(String sql, Hashtable params) throws ApplicationException
  {
    // Integer.MAX_VALUE as pageRowNum makes queryHashtableSetPage load every row of each cursor
    // without a page window.
    return queryResultSetPage(sql, params, Integer.MAX_VALUE, 1);
  }

  @Override
  public ResultWrap queryResultSetPage(String sql, Hashtable params, int pageRowNum, int pageIndex) throws ApplicationException
  {
    Hashtable ht = queryHashtableSetPage(sql, params, pageRowNum, pageIndex);

    // Returns the ResultWrap of the first parameter whose type is -10, the type this class reads
    // back as a ResultSet. params must hold a ParamObject under each key from 1 to size.
    for (int i = 1; i <= params.size(); i++) {
      ParamObject paramo = (ParamObject)params.get(new Integer(i));
      if (paramo.getType() == -10) {
        return (ResultWrap)ht.get(paramo.getName());
      }
    }
    // Reached when no parameter has type -10, even though the procedure has already run.
    throw new ApplicationException("调用参数失败");
  }

  @Override
  public Hashtable queryHashtable(String sql, Hashtable params) throws ApplicationException {
    return queryHashtableSetPage(sql, params, Integer.MAX_VALUE, 1);
  }

  /**
   * Uses a fixed page size of 15, so pageIndex 2 yields rows 16 to 30.
   */
  public Hashtable queryHashtableSetPage(String sql, Hashtable params, int pageIndex) throws ApplicationException{
    return queryHashtableSetPage(sql, params, 15, pageIndex);
  }

  @Override
  public Hashtable queryHashtableSetPage(String sql, Hashtable params, int pageRowNum, int pageIndex) throws ApplicationException {
    // The connection is fetched before the try block, and the finally block below closes it
    // whether the call succeeds or fails.
    this.conn = getConnection();
    Hashtable outObjs = new Hashtable();
    try
    {
      StringBuffer call = new StringBuffer();
      // A string that already starts with "{call " is used as given, so its placeholders must
      // match params. Otherwise one ? is added per parameter: procedure p with three parameters
      // becomes {call p(?,?,?)}, and with none it becomes {call p()}.
      if (sql.startsWith("{call ")) {
        call.append(sql);
      } else {
        call.append("{call ").append(sql).append("(");
        int i = 1;
        while (i <= params.size()) {
          call.append("?,");
          i++;
        }
        if (i > 1) call.deleteCharAt(call.length() - 1);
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

      // Index i is both the map key and the placeholder position. Tag 0 binds an input, tag 1
      // registers an output, and tag 2 does both. Any other tag is logged but not bound.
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
          ((CallableStatement)this.stmt).registerOutParameter(i, 
            param.getType());
          break;
        case 2:
          // An in/out parameter of type -10 has no input value bound and is only registered as an
          // output.
          if (param.getType() != -10) {
            ((CallableStatement)this.stmt).setObject(i, 
              param.getValue(), 
              param.getType());
          }
          ((CallableStatement)this.stmt).registerOutParameter(i, 
            param.getType());
        }
      }

      Debug.out(" ");
      Debug.out("输出参数： ");

      ((CallableStatement)this.stmt).execute();

      // Outputs can only be read after execute. Parameters with tags 1 and 2 are collected under
      // their names, and input-only parameters are skipped.
      for (int i = 1; i <= params.size(); i++) {
        ParamObject param = (ParamObject)params.get(new Integer(i));
        switch (param.getTag())
        {
        case 1:
        case 2:
          switch (param.getType())
          {
          case -10:
            this.rs = ((ResultSet)((CallableStatement)this.stmt).getObject(i));

            ResultWrap rw = null;
            // The page window runs from pageRowNum*(pageIndex-1)+1 to pageRowNum*pageIndex, so
            // pageRowNum 10 and pageIndex 3 keep rows 21 to 30.
            if (pageRowNum == Integer.MAX_VALUE) {
              rw = new ResultWrap(this.rs);
            } else {
              rw = new ResultWrap(this.rs, pageRowNum * (pageIndex - 1) + 1, 
                pageRowNum * pageIndex);
            }

            // With several cursor outputs, rsTotalrows keeps the count of the last one. Each
            // cursor is closed once its rows are read.
            this.rsTotalrows = rw.getrsTotalrows();
            outObjs.put(param.getName(), rw);
            rsClose();
            break;
          default:
            // Every non-cursor output is read back as a String, whatever type it was registered
            // with.
            String value = 
              ((CallableStatement)this.stmt)
              .getString(i);
            // Null outputs are left out because Hashtable rejects null values, so callers see a
            // missing key instead.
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
    }
    catch (SQLException sqle)
    {
      Debug.out(sqle);
      // The SQLException is wrapped as the cause, and the finally block still closes everything.
      throw new ApplicationException("数据库信息调用失败", sqle);
    } finally {
      // Close errors are swallowed so that they never replace the value being returned or the
      // ApplicationException being thrown.
      try {
        rsClose();
      } catch (Exception ex) {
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
   * Runs sql as a query and writes CLOB and BLOB parameter values into the
   * same-named columns of the first row returned; all other parameters are bound. Always returns
   * 0.
   */
  @Override
  public int updatelob(String sql, Hashtable param) {
    try {
    this.conn = getConnection();
    Writer writer = null;
    OutputStream out = null;
    try
    {
      Debug.out("");
      Debug.out("———数据库调用" + StringUtils.getToday("yyyy-MM-dd HH:mm:ss:S") + "—");
      Debug.out("调用信息: " + " " + sql);
      Debug.out("——————————");
      Debug.out("");

      // Placeholders are bound by each parameter's key, so CLOB and BLOB entries take up key
      // numbers without binding any placeholder.
      this.stmt = this.conn.prepareStatement(sql);

      if (param != null) {
        for (int i = 1; i <= param.size(); i++) {
          ParamObject param1 = (ParamObject)param.get(new Integer(i));
          if ((param1.getType() == Types.CLOB) || (param1.getType() == Types.BLOB))
          {
            continue;
          }
          // This rewritten sql only feeds the log below; the statement was already prepared from
          // the original text. VARCHAR values are quoted and all others are inserted as they
          // are.
          if (param1.getType() == Types.VARCHAR)
            sql = StringUtils.replace(sql, "?", 
              "'" + 
              StringUtils.nullToEmptyOfObject(param1.getValue()) + 
              "'", 1);
          else {
            sql = StringUtils.replace(sql, "?", 
              StringUtils.nullToEmptyOfObject(param1.getValue()), 1);
          }
          Debug.out("(" + param1.getTag() + ")(" + param1.getType() + ") " + param1.getName() + ":  " + param1.getValue());
          switch (param1.getTag())
          {
          // Only tag 0 entries are bound here; entries with other tags are logged but not set.
          case 0:
            ((PreparedStatement)this.stmt).setObject(i, 
              param1.getValue(), 
              param1.getType());
          }
        }

      }

      Debug.out(" ");
      Debug.out("*************完整SQL******************");
      Debug.out(sql);
      Debug.out("***************************************");

      this.rs = ((PreparedStatement)this.stmt).executeQuery();

      // Only the first row is written. When the query returns no rows, nothing is written and no
      // error is raised.
      if (this.rs.next()) {
        if (param != null) {
          for (int i = 1; i <= param.size(); i++) {
            ParamObject param1 = (ParamObject)param.get(new Integer(i));
            if (param1.getType() == Types.CLOB)
            {
              // The LOB column is looked up by the parameter's name, so that name must match a
              // column label in the query.
              CLOB outClob = (CLOB)this.rs.getClob(param1.getName());

              writer = outClob.getCharacterOutputStream();

              char[] cs = StringUtils.nullToEmptyOfObject(
                param1.getValue()).toCharArray();
              writer.write(cs, 0, cs.length);
              writer.flush();
              writer.close();
            } else { if (param1.getType() != Types.BLOB) continue;
              BLOB outBlob = (BLOB)this.rs.getBlob(param1.getName());
              out = outBlob.getBinaryOutputStream();

              // A BLOB parameter's value must be a byte array, otherwise this cast fails.
              byte[] objbyte = (byte[])param1.getValue();
              out.write(objbyte, 0, objbyte.length);
              out.flush();
              out.close();
            }
          }
        }
      }

      rsClose();
      stmtClose();
      Debug.out("***************************************");
      Debug.out("  ");
    }
    catch (SQLException sqle)
    {
      Debug.out(sqle);
      throw new ApplicationException("数据库信息调用失败", sqle);
    }
    catch (IOException ie) {
      Debug.out(ie);
      throw new ApplicationException("IO操作失败", ie);
    }
    finally
    {
      // The writer and stream are closed again here in case an exception interrupted the writes
      // above.
      try
      {
        if (writer != null) writer.close();  } catch (Exception ex) { } try {
        if (out != null) out.close(); } catch (Exception ex) { } try {
        rsClose(); } catch (Exception ex) { } try {
        stmtClose(); } catch (Exception ex) { } try {
        closeConnection(); } catch (Exception ex) {
      } } return 0;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  @Override
  public long getNexSequence(String sequenceName) throws ApplicationException {
    // The prefix is added unless the trimmed name already starts with it, ignoring case: "user"
    // becomes SEQ_user and queries "select SEQ_user.nextval from dual".
    if (!sequenceName.trim().toUpperCase().startsWith("SEQ_")) {
      sequenceName = "SEQ_" + sequenceName;
    }
    // Reads column 1 of the first record of operationSQL's result and parses it as a long.
    return Long.parseLong(
      operationSQL(
      "select " + sequenceName + ".nextval from dual")
      .getValue(1)
      .toString());
  }

  @Override
  public ResultWrap queryResultSQLPage2(String headSql, String tailSql, Hashtable param, int pageRowNum, int pageIndex) throws ApplicationException
  {
    // First counts the rows headSql would return, so that the page result can carry the full total
    // rather than the page size. This count query passes -100 as its own total argument.
    int totalRow = 
      Integer.parseInt(
      queryResultSQLPageWithTotal(
      "select count(*) totalrow from (" + headSql + ")", 
      param, Integer.MAX_VALUE, 1, -100).getRecord(0)
      .getValue(1)
      .toString());
    // The rownum bounds pick one page: with pageRowNum 10 and pageIndex 3 the query keeps rownum
    // <= 30 and r_id > 20, giving rows 21 to 30.
    return queryResultSQLPageWithTotal(
      "select * from (select rownum r_id, t.*  from (" + headSql + 
      ") t where rownum <= " + pageRowNum * pageIndex + ") where r_id >" + pageRowNum * (pageIndex - 1), 
      param, Integer.MAX_VALUE, 1, totalRow);
  }

  @Override
  public ResultWrap queryResultSQLPageEx(String headSql, String tailSql, Hashtable param, int pageRowNum, int pageIndex) throws ApplicationException
  {
    // Uses the same rownum window as queryResultSQLPage2, but without the separate count query.
    return queryResultSQL(
      "select * from (select rownum r_id, t.*  from (" + headSql + 
      ") t where rownum <= " + pageRowNum * pageIndex + ") where r_id >" + pageRowNum * (pageIndex - 1), 
      param);
  }

  // Rethrows a checked exception without declaring it, as updatelob's signature has no throws clause.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
