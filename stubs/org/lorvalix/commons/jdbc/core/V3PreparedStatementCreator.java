/* Stand-in for the maker's org.lorvalix.commons library, written from this project's calls. */
package org.lorvalix.commons.jdbc.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * 预编译sql并按声明的类型绑定参数
 */
public class V3PreparedStatementCreator extends AbstractPreparedStatementCreator {

	private String sql;
	private List<SqlParameter> declaredParameters;
	private List params;

	public V3PreparedStatementCreator(String sql, List<SqlParameter> declaredParameters, List params) {
		this.sql = sql;
		this.declaredParameters = declaredParameters;
		this.params = params;
	}

	public PreparedStatement createPreparedStatement(Connection conn) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		setValues(ps, declaredParameters, params.toArray());
		return ps;
	}

	public String toString() {
		return sql;
	}
}
