/* Stand-in for the maker's org.lorvalix.commons library, written from this project's calls. */
package org.lorvalix.commons.jdbc.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * 预编译sql，每行数据按声明的类型绑定后加入批次
 */
public abstract class AbstractBatchPreparedStatementCreator implements BatchPreparedStatementCreator {

	private List<SqlParameter> declaredParameters;
	private String sql;
	private BatchUpdateData data;

	public AbstractBatchPreparedStatementCreator(List<SqlParameter> declaredParameters, String sql, BatchUpdateData data) {
		this.declaredParameters = declaredParameters;
		this.sql = sql;
		this.data = data;
	}

	public BatchUpdateData getData() {
		return data;
	}

	public PreparedStatement createPreparedStatement(Connection conn) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; i < data.getRowNum(); i++) {
			AbstractPreparedStatementCreator.setValues(ps, declaredParameters, data.getRow(i));
			ps.addBatch();
		}
		return ps;
	}

	public String toString() {
		return sql;
	}
}
