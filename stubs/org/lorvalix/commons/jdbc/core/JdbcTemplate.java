/* Stand-in for the maker's org.lorvalix.commons library, written from this project's calls. */
package org.lorvalix.commons.jdbc.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.lorvalix.commons.dao.DataAccessException;
import org.lorvalix.commons.jdbc.datasource.DataSourceUtils;

/**
 * JDBC模板：取得连接、执行sql、关闭资源，SQLException转换为DataAccessException
 */
public class JdbcTemplate {
	private static final Logger log = Logger.getLogger(JdbcTemplate.class);

	private DataSource dataSource;

	private boolean isNativeJdbc = false;

	private QueryExecutor queryExecutor = new QueryExecutor();

	private SQLExceptionTranslator exceptionTranslator = new SQLExceptionTranslator();

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/** 是否直接使用数据库驱动的连接（Oracle LOB需要） */
	public boolean getIsNativeJdbc() {
		return isNativeJdbc;
	}

	public void setIsNativeJdbc(boolean isNativeJdbc) {
		this.isNativeJdbc = isNativeJdbc;
	}

	public QueryExecutor getQueryExecutor() {
		return queryExecutor;
	}

	public SQLExceptionTranslator getExceptionTranslator() {
		return exceptionTranslator;
	}

	/** 警告不作为错误，只记录 */
	protected void throwExceptionOnWarningIfNotIgnoringWarnings(SQLWarning warning) {
		for (; warning != null; warning = warning.getNextWarning()) {
			log.debug("SQLWarning: " + warning.getMessage());
		}
	}

	protected void close(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				log.debug("关闭ResultSet失败" + e);
			}
		}
	}

	protected void close(Statement stmt) {
		if (stmt != null) {
			try {
				stmt.close();
			} catch (SQLException e) {
				log.debug("关闭Statement失败" + e);
			}
		}
	}

	public int[] update(BatchPreparedStatementCreator bpsc) throws DataAccessException {
		Connection con = DataSourceUtils.getConnection(getDataSource());
		PreparedStatement ps = null;
		try {
			ps = bpsc.createPreparedStatement(con);
			return ps.executeBatch();
		} catch (SQLException ex) {
			throw getExceptionTranslator().translate("批量更新出错", String.valueOf(bpsc), ex);
		} finally {
			close(ps);
			DataSourceUtils.closeConnectionIfNecessary(con, getDataSource());
		}
	}

	public int update(String sql) throws DataAccessException {
		return executeUpdates(new String[] { sql })[0];
	}

	public int[] update(String[] sqls) throws DataAccessException {
		return executeUpdates(sqls);
	}

	// 子类覆盖了update，这里不经过它们
	private int[] executeUpdates(String[] sqls) {
		Connection con = DataSourceUtils.getConnection(getDataSource());
		Statement stmt = null;
		int[] result = new int[sqls.length];
		try {
			stmt = con.createStatement();
			for (int i = 0; i < sqls.length; i++) {
				result[i] = stmt.executeUpdate(sqls[i]);
			}
			return result;
		} catch (SQLException ex) {
			throw getExceptionTranslator().translate("执行更新出错", String.join(";", sqls), ex);
		} finally {
			close(stmt);
			DataSourceUtils.closeConnectionIfNecessary(con, getDataSource());
		}
	}

	public static class QueryExecutor {
		public ResultSet executeQuery(PreparedStatement ps) throws SQLException {
			return ps.executeQuery();
		}
	}

	public static class SQLExceptionTranslator {
		public DataAccessException translate(String task, String sql, SQLException ex) {
			return new DataAccessException(task + "; SQL [" + sql + "]; " + ex.getMessage(), ex);
		}
	}
}
