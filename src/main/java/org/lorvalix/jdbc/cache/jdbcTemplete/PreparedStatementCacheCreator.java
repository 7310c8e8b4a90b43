/*
 * Single-statement creator that passes its SQL, declared parameters and values unchanged to the
 * monitor superclass and keeps references to them, so JdbcCacheTemplete can derive row-lookup
 * queries from a write and run those queries through it.
 */
package org.lorvalix.jdbc.cache.jdbcTemplete;

import java.util.List;

import org.lorvalix.commons.jdbc.core.SqlParameter;
import org.lorvalix.jdbc.monitor.PreparedStatementCreatorMonitor;

public class PreparedStatementCacheCreator extends PreparedStatementCreatorMonitor{
	private String sql;
	private List<?> parameters;
	private List<SqlParameter> declaredParameters;
	public PreparedStatementCacheCreator(String sql,List<SqlParameter> declaredParameters,
			List<?> params) {
		super(sql, declaredParameters, params);
		this.sql = sql;
		this.parameters = params;
		this.declaredParameters = declaredParameters;
	}
	public String getSql() {
		return sql;
	}
	public List<?> getParameters() {
		return parameters;
	}
	public List<SqlParameter> getDeclaredParameters() {
		return declaredParameters;
	}
	
}
