/*
 * Builds DataBaseDAO objects for the database kind named by the "database.type" property or by an
 * explicit type, matching "oracle", "sqlserver" or "sybase" without regard to case. DAOs built
 * without a TransConnection use their no-argument constructors; the other overloads pass the given
 * connection on. The two-argument method chooses between the property and the given type depending
 * on which arguments are null, and its fallback for an unknown type differs by case.
 */
package com.lanrolin.ccatsida.common.database;

import com.lanrolin.ccatsida.common.exception.ApplicationException;
import com.lanrolin.ccatsida.common.log.Debug;
import com.lanrolin.ccatsida.common.system.PropertyManager;

/**
 * 此类实现了一个DAO工厂 <P>
 */

public class DAOFactory {
    //单件类实例
    private static DAOFactory instance;

    /**
     * 用于获取此类的唯一的实例
     * @return DAOFactory
     */
    public static DAOFactory getDAOFactory() {
        // Creates the single factory on first use; it keeps no state, so each create call fetches
        // the type again.
        if (instance == null)
            instance = new DAOFactory();

        return instance;
    }

    /**
     * 用于获取默认数据库类型的DAO <br>
     * @return DataBaseDAO
     */
    public DataBaseDAO createCommonDAO() throws ApplicationException {
		
		// The property is fetched on every call rather than kept in a field.
		String DAO_TYPE=PropertyManager.getProperty("database.type");
		Debug.out("DAO_TYPE: " + DAO_TYPE );
		
        //判断连接类型
        if (DAO_TYPE==null || DAO_TYPE.equals(""))
            throw new ApplicationException("不能发现连接类型, 请检查配置文件.");

        //返回连接
        if (DAO_TYPE.equalsIgnoreCase("oracle")){
            return new OracleDAO();
			}
        else if (DAO_TYPE.equalsIgnoreCase("sqlserver")){
            return new SqlserverDAO();
			}
        else if (DAO_TYPE.equalsIgnoreCase("sybase")){
            return new SybaseDAO();
			}
        else
        {
            // Any other configured type fails instead of falling back to a generic DAO.
            throw new ApplicationException("没有系统支持的连接类型, 请检查配置文件.");
        }
    }

    /**
     * 用于获取缺省(type 为默认)的TransDAO
     * @param DataBaseConnection 数据库连接类
     * @return DataBaseDAO
     * @throws ApplicationException
     */
    public DataBaseDAO createCommonDAO(TransConnection DataBaseConnection) throws
            ApplicationException {
		
		// Same selection as the no-argument method, but each DAO is built with the caller's
		// connection.
		String DAO_TYPE=PropertyManager.getProperty("database.type");
		Debug.out("DAO_TYPE: " + DAO_TYPE );

        //判断连接类型
        if (DAO_TYPE==null || DAO_TYPE.equals(""))
            throw new ApplicationException("不能发现连接类型, 请检查配置文件.");

        //返回连接
        if (DAO_TYPE.equalsIgnoreCase("oracle"))
            return new OracleDAO(DataBaseConnection);
        else if (DAO_TYPE.equalsIgnoreCase("sqlserver"))
            return new SqlserverDAO(DataBaseConnection);
        else if (DAO_TYPE.equalsIgnoreCase("sybase"))
            return new SybaseDAO(DataBaseConnection);
        
        else
        {
            throw new ApplicationException("没有系统支持的连接类型, 请检查配置文件.");
        }
    }

    /**
     * 按指定类型获取DAO <br>
     * 
     * @return DataBaseDAO
     */
    public DataBaseDAO createCommonDAO(TransConnection DataBaseConnection,
                                       String type) throws ApplicationException {
        // Case table: a null type with a connection uses the configured type; a type without a
        // connection picks by type; both null reach the last block and throw; both present pick by
        // type with the connection.
        if (type == null && DataBaseConnection != null)
        {
            return createCommonDAO(DataBaseConnection);
        }

        if (type != null && DataBaseConnection == null)
        {
            String DAO_TYPE=type;
            Debug.out("DAO_TYPE: " + DAO_TYPE );

            //判断连接类型
            if (DAO_TYPE==null || DAO_TYPE.equals(""))
                throw new ApplicationException("不能发现连接类型, 请检查配置文件.");

            //返回连接
            if (DAO_TYPE.equalsIgnoreCase("oracle")){
                return new OracleDAO();
                }
            else if (DAO_TYPE.equalsIgnoreCase("sqlserver")){
                return new SqlserverDAO();
                }
            else if (DAO_TYPE.equalsIgnoreCase("sybase")){
                return new SybaseDAO();
                }
            else
            {
                // An explicit type that is not recognised, given without a connection, falls back
                // to CommDBDAO instead of failing.
                return new CommDBDAO();
            }
        }

        //判断连接类型
        {
            // Reached when both arguments are null or both are set; with both null, the null check
            // below throws.
            String DAO_TYPE=type;
            Debug.out("DAO_TYPE: " + DAO_TYPE );

            //判断连接类型
            if (DAO_TYPE==null || DAO_TYPE.equals(""))
                throw new ApplicationException("不能发现连接类型, 请检查配置文件.");

            //返回连接
            if (DAO_TYPE.equalsIgnoreCase("oracle"))
                return new OracleDAO(DataBaseConnection);
            else if (DAO_TYPE.equalsIgnoreCase("sqlserver"))
                return new SqlserverDAO(DataBaseConnection);
            else if (DAO_TYPE.equalsIgnoreCase("sybase"))
                return new SybaseDAO(DataBaseConnection);
            
            else
            {
            	// An unknown type gets the configured type's DAO, bound to the passed connection.
            	return createCommonDAO(DataBaseConnection);
            }
        }
    }   
}
