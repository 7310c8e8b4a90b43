/* Stand-in for the maker's org.lorvalix.commons library, written from this project's calls. */
package org.lorvalix.commons.jdbc.datasource;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.lorvalix.commons.dao.DataAccessException;

public class DataSourceUtils {

	public static Connection getConnection(DataSource dataSource) throws DataAccessException {
		try {
			return dataSource.getConnection();
		} catch (SQLException e) {
			throw new DataAccessException("无法取得数据库连接", e);
		}
	}

	/** 没有事务管理，用完即关闭 */
	public static void closeConnectionIfNecessary(Connection conn, DataSource dataSource) {
		if (conn == null) {
			return;
		}
		try {
			conn.close();
		} catch (SQLException e) {
			throw new DataAccessException("关闭数据库连接出错", e);
		}
	}
}
