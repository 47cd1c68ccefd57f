package com.lanrolin.ccatsida.common.database;

import com.lanrolin.ccatsida.common.exception.ApplicationException;
import com.lanrolin.ccatsida.common.log.Debug;
import com.lanrolin.ccatsida.common.util.StringUtils;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.Hashtable;

/** 
 * <p>Title: 
 * 基础领域层包-Sybase数据库操作类</p>
 * <p>Description: 
 * 对SYBASE数据库进行统一的编程实现</p>
 */
public  class SybaseDAO extends DataBaseDAO{
    /**
     * 构造器。
     */
    public SybaseDAO(){
        rsTotalrows = 0;
    }
    /**
     * 使用一个已经存在的事务连接来建立一个对象。
     * @param transconn existing事务连接
     */
    public SybaseDAO(TransConnection transconn){
        this.transconn = transconn;
        rsTotalrows = 0;
    }
    /**
     * 查询sql （调用存储过程），返回第一个结果集参数对应的全部结果集。
     * @param sql is the name of the store procedure
     * @param params is parameter list
     * @return the first parameters  ResultSet
     * @exception ApplicationException data operation error
     */
    @Override
    public ResultWrap queryResultSet(String sql, Hashtable params) throws ApplicationException{
        // Integer.MAX_VALUE as page size with page 1 means the whole result set is returned
        // unpaged.
        return queryResultSetPage(sql,params,Integer.MAX_VALUE,1);
    }
    /**
     * 查询sql （调用存储过程），返回第一个结果集参数对应的指定页结果集。
     * @param sql is the name of the store procedure
     * @param params is parameter list
     * @param pageSize int ,the number of records of one page
     * @param pageNo int ,the page number which the ResultWrap must return
     * @return the first parameters  ResultSet
     * @exception ApplicationException data operation error
     */
    @Override
    public ResultWrap queryResultSetPage(String sql, Hashtable params
            , int pageSize, int pageNo) throws ApplicationException{
        Hashtable hs = queryHashtableSetPage(sql, params, pageSize, pageNo);
        // Parameters are keyed by Integer 1..params.size() and must be contiguous. Only the first
        // parameter whose type is the -10 result-set flag is returned; without one, the
        // ApplicationException below is thrown.
        for(int i = 1; i <= params.size(); i++){
            ParamObject po = (ParamObject)params.get(new Integer(i));
            //this type is the flag that indicate this ParamObject is a result set.
            if(po.getType() == -10){
                return (ResultWrap)hs.get(po.getName());
            }
        }
        //error
        throw new ApplicationException("调用参数失败");
    }
    /**
     * 查询sql （调用存储过程）结果返回为全部的结果集+输入/输出参数列表（Hashtable）
     * @param sql is the name of the store procedure
     * @param params is parameter list
     * @return the first Hashtable
     * @exception ApplicationException data operation error
     */
    @Override
    public Hashtable queryHashtable(String sql, Hashtable params) throws ApplicationException{
        return queryHashtableSetPage(sql, params, Integer.MAX_VALUE, 1);
    }
    /**
     * Query table of records by specified page, 15 records per page.
     * @param sql name of the store procedure or a complete call statement
     * @param params Map include parameters and parameter attributes.
     * @param pageNo int ,the page number which the ResultWrap must return
     * @return Hashtable of result sets and output parameter values
     * @throws com.lanrolin.ccatsida.common.exception.ApplicationException
     */
    public Hashtable queryHashtableSetPage(String sql, Hashtable params, int pageNo) throws ApplicationException{
        // Example: pageNo 3 with the fixed page size of 15 covers rows 31 to 45.
        return queryHashtableSetPage(sql,params,15,pageNo);
    }
    /**	查询sql （调用存储过程）结果返回为全部的结果集+
     *  输入/输出参数列表（Hashtable）
     *  @param sql sql可以直接书写存储过程(带？)也可以是存储过程名称
     *  @param params Map include parameters and parameter attributes.
     *  @param pageSize int ,the number of records of one page
     *  @param pageNo int ,the page number which the ResultWrap must return 
     *  	   if pageSize==Integer.MAX_VALUE, all records are returned
     *  @return Hashtable keyed by parameter name, holding ResultWrap for result set parameters
     *  		and the string values of output parameters.
     *  @throws com.lanrolin.ccatsida.common.exception.ApplicationException
     */
    @Override
    public Hashtable queryHashtableSetPage(String sql, Hashtable params
            , int pageSize, int pageNo) throws ApplicationException{
        conn = this.getConnection();
        Hashtable hs = new Hashtable();
        try{
            //是否已是存储过程调用格式 {call ...}
            StringBuffer sb = null;
            // A statement already in {call ...} form is used as given, so its placeholders must
            // match the non-result-set parameters.
            if( sql.startsWith("{call ") ){
                sb= new StringBuffer(sql);
            }else{
                //存储过程指令格式 {call 存储过程名称(?,?,?)}
                sb = new StringBuffer("{call ").append(sql).append("(");
                int i = 1;
                // Example: parameters 1 input, 2 output, 3 type -10 give "{call name(?,?)}".
                // Result-set parameters take no placeholder.
                for ( ; i <= params.size(); i++) {
                    ParamObject po = (ParamObject)params.get(new Integer(i));
                    //result set parameters get no placeholder
                    if(po.getType() != -10){// compatibility for sybase
                        sb.append("?,");
                    }
                }
                // Drops the trailing comma. With no placeholders this yields "name()".
                if ( sb.charAt(sb.length()-1) == ',' )
                    sb.deleteCharAt(sb.length()-1);
                sb.append(")}");
            }
            //stmt声明
            stmt = conn.prepareCall(sb.toString());
            //传入参数
            Debug.out("  ");
            Debug.out(new StringBuilder("*************存储过程传入参数信息(").
                    append(StringUtils.getToday("yyyy-MM-dd HH:mm:ss:S")).
                    append(")************").toString());
            Debug.out(new StringBuilder("存储过程名称： ").append(sb).toString());
            Debug.out("输入参数： ");
            for(int i = 1; i <= params.size(); i++){
                ParamObject po = (ParamObject)params.get(new Integer(i));
                Debug.out("(" + po.getTag() + ")(" + po.getType() +") " + po.getName() + ":  " + po.getValue());
                // Tag 0 is input, 1 output, 2 input/output. Any other tag is neither bound nor
                // read back.
                switch (po.getTag()) {
                    //input paramters
                    case 0 :
                        ((CallableStatement)stmt).setObject(i,po.getValue(),po.getType());
                        break;
                        //output parameters
                    case 1 :
                        //result set parameters are not registered as output parameters.
                        if(po.getType() != -10){// compatibility for sybase
                            ((CallableStatement)stmt).registerOutParameter(i, po.getType());
                        }
                        break;
                        //input/output parameters.
                    case 2 :
                        //result set parameters are not registered as output parameters.
                        if(po.getType() != -10){// compatibility for sybase
                            ((CallableStatement)stmt).setObject(i,po.getValue(), po.getType());
                            ((CallableStatement)stmt).registerOutParameter(i, po.getType());
                        }
                        break;
                }
            }
            Debug.out(" ");
            Debug.out("输出参数： ");
            //执行存储过程
            // true when the first result, now current, is a result set
            boolean isResultSet = ((CallableStatement)stmt).execute();
            //输入/输出参数处理
            for(int i = 1; i <= params.size(); i++){
                ParamObject po = (ParamObject)params.get(new Integer(i));
                // Output values are read only after execute, and only for tags 1 and 2.
                switch (po.getTag()) {
                    //输出参数 & 输入/输出参数
                    case 1 :
                    case 2 :
                        //  REF_CURSOR
                        switch (po.getType()) {
                            //select sql
                            case -10:
                                //sybase get more result sets(1)
                                if(isResultSet || ((CallableStatement)stmt).getMoreResults()){
                                    // Each type -10 parameter takes the next result, in parameter
                                    // order, the first one the result current after execute. If no
                                    // result is left, it gets an empty ResultWrap instead of null.
                                    isResultSet = false;
                                    rs = ((CallableStatement)stmt).getResultSet();
                                    ResultWrap rsWrapper = null;
                                    // Example: pageSize 15, pageNo 3 keeps rows 31 to 45, from
                                    // (3-1)*15+1 to 3*15.
                                    if(pageSize == Integer.MAX_VALUE)
                                        rsWrapper = new ResultWrap(rs);
                                    else
                                        rsWrapper = new ResultWrap(rs, (pageNo - 1)*pageSize + 1, pageNo*pageSize);
                                    // With several result-set parameters, the total row count of
                                    // the last one read is kept.
                                    rsTotalrows = rsWrapper.getrsTotalrows();
                                    hs.put(po.getName(), rsWrapper);
                                }else 
                                    hs.put(po.getName(), new ResultWrap());
                                    
                                break;
                                //otherwise insert etc. sql
                            default:
                                //传出参数  
                                String outValue = ((CallableStatement)stmt).getString(i);
                                // Null output values are left out because Hashtable rejects null
                                // values. Callers see such a key as absent.
                                if(outValue != null){
                                    Debug.out("(" + po.getTag() + ")(" + po.getType() +") " + po.getName() + ":  " + outValue.toString().trim());
                                    hs.put(po.getName(), outValue);
                                }
                        }
                        break;
                    default:
                        break;
                }
            }
            // Result set and statement are released before returning. The finally block then
            // closes the connection as well.
            rsClose();
            stmtClose();
            Debug.out("***************************************");
            Debug.out("  ");
            return hs;
        }catch (SQLException t) {
            Debug.out(t);
            throw new ApplicationException("数据库信息调用失败",t);
        }
        finally{
            // Each close is guarded separately so a failure in one neither skips the others nor
            // replaces the returned value or the thrown SQLException.
            try{
                rsClose();
            }catch(Exception e){}
            try{
                stmtClose();
            }catch(Exception e){}
            try{
                closeConnection();
            }catch(Exception e){}
        }
    }
    /**
     * 获得序列，序列表为：sequence，序列字段名称 seqnvl
     * @param seqName 序列名称
     * @return long 新的序列
     * @throws com.lanrolin.ccatsida.common.exception.ApplicationException
     */
    @Override
    public long getNexSequence(String seqName) throws ApplicationException{
        Hashtable params = new Hashtable();
        // The same single parameter binds seqName to the placeholder in both statements below.
        params.put(new Integer(1), new ParamObject("seqnvl",java.sql.Types.VARCHAR,0,seqName));
        //先update，再select
        String updsql = "update sequence set seqnvl = seqnvl + 1  where seqname = ?";
        // The update runs before the select, so the value read back is the incremented one.
        this.executeSQL(updsql,params);
        
        String sql = "select seqnvl from sequence where seqname = ?";
        return this.operationSQL(sql,params).getLong(0);
    }
	// ########################################################
	// Unsupported
	// ########################################################
	@Override
	public ResultWrap queryResultSQLPageEx(String sql, String sql2, Hashtable params, int pageSize, int pageNo) {
		// Not supported here: callers get null, or 0 from updatelob.
		return null;
	}
	@Override
	public ResultWrap queryResultSQLPage2(String sql, String sql2, Hashtable params, int pageSize, int pageNo) {
		return null;
	}
	@Override
	public int updatelob(String sql, Hashtable params) {
		return 0;
	}

}
