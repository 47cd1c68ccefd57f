package com.lanrolin.ccatsida.common.database;

import com.lanrolin.ccatsida.common.exception.ApplicationException;

import java.util.Hashtable;

/**
 * 公共的DAO处理连接<br>
 * <p>Title: CommDBDAO </p>
 * <p>Description: </p>
 */

public class CommDBDAO extends DataBaseDAO {
	
	/**
	 * 执行单个sql语句返回查询结果集
	 * @param sql Sql名称
	 * @param params  传递 PreparedStatement 参数Bean
	 * @return ResultWrap 返回包装过的结果集对象
	 * @throws ApplicationException
	 */
    @Override
    public ResultWrap queryResultSet(String sql, Hashtable params) throws ApplicationException {
		// Each method asks DAOFactory for the common DAO and passes its arguments through
		// unchanged. This class adds no logic and holds no state.
		return DAOFactory.getDAOFactory().createCommonDAO().queryResultSet(sql, params);
	}
    /**
     * 执行单个sql语句返回查询结果集 带有分页功能
     * @param sql sql名称
     * @param params 查询参数
     * @param pageNo  页面核心参数 当前页数
     * @param pageSize  页面核心参数 每页显示的条数
     * @return  ResultWrap 返回包装过的结果集对象
     * @throws ApplicationException
     */
    @Override
    public ResultWrap queryResultSetPage(String sql, Hashtable params, int pageNo, int pageSize) throws ApplicationException{
		// pageNo and pageSize are forwarded as given, with no range check at this level.
		return DAOFactory.getDAOFactory().createCommonDAO().queryResultSetPage(sql, params, pageNo, pageSize);
	}
    /**
     * 执行单个sql语句返回查询结果集
     * @param sql sql名称
     * @param params 查询参数
     * @return Hashtable
     * @throws ApplicationException
     */
    @Override
    public Hashtable queryHashtable(String sql, Hashtable params) throws ApplicationException{
		return DAOFactory.getDAOFactory().createCommonDAO().queryHashtable(sql, params);
	}
    /**
     * 执行单个sql语句返回查询结果集  带 分页功能 的
     * @param sql  传递的sql语句
     * @param params  传递 PreparedStatement 参数Bean
     * @param pageNo  页面核心参数 当前页数
     * @param pageSize  页面核心参数 每页显示的条数
     * @return  Hashtable  返回包装过的结果集对象
     * @throws ApplicationException
     */    
    @Override
    public Hashtable queryHashtableSetPage(String sql, Hashtable params, int pageNo, int pageSize) throws ApplicationException{
		return DAOFactory.getDAOFactory().createCommonDAO().queryHashtableSetPage(sql, params, pageNo, pageSize);
	}
    /**
     * 利用sequence 得到序列
     * @param sequenceName sequence名称
     * @return long 返回序列号
     * @throws ApplicationException
     */
    @Override
    public long getNexSequence(String sequenceName) throws ApplicationException{
		// The sequence name is passed through as is. The returned number comes from the delegate.
		return DAOFactory.getDAOFactory().createCommonDAO().getNexSequence(sequenceName);	
	}
    
    /**
	 * 分页查询
	 * @param sql  传递的sql语句
	 * @param countSql  查询总数的sql语句
	 * @param params  查询参数
	 * @param pageNo  页面核心参数 当前页数 将跳转到的页数
	 * @param pageSize  页面核心参数 每页的条数
	 * @return ResultWrap
	 * @throws ApplicationException
	 */
    @Override
    public ResultWrap queryResultSQLPageEx(String sql, String countSql, Hashtable params, int pageNo, int pageSize)throws ApplicationException{
    	// countSql is a separate query for the total row count. Both statements share the same
    	// params.
    	return DAOFactory.getDAOFactory().createCommonDAO().queryResultSQLPageEx(sql, countSql, params, pageNo, pageSize);
    }
    /**
	 * 分页查询
	 * @param sql  传递的sql语句
	 * @param countSql  查询总数的sql语句
	 * @param params  查询参数
	 * @param pageNo  页面核心参数 当前页数 将跳转到的页数
	 * @param pageSize  页面核心参数 每页的条数
	 * @return ResultWrap
	 * @throws ApplicationException
	 */
    @Override
    public ResultWrap queryResultSQLPage2(String sql, String countSql, Hashtable params, int pageNo, int pageSize)throws ApplicationException{
    	return DAOFactory.getDAOFactory().createCommonDAO().queryResultSQLPage2(sql, countSql, params, pageNo, pageSize);
    }
    
    @Override
    public int updatelob(String sql, Hashtable params)throws ApplicationException{
    	// Returns the delegate's result unchanged.
    	return DAOFactory.getDAOFactory().createCommonDAO().updatelob(sql,params);
    }

}
