/*
 * Batch statement creator that keeps its own references to the SQL and declared parameters, so
 * JdbcCacheTemplete can read them back when evicting cache entries; the row data stays in the
 * superclass and is read through getData.
 */
package org.lorvalix.jdbc.cache.jdbcTemplete;

import java.util.List;

import org.lorvalix.commons.jdbc.core.AbstractBatchPreparedStatementCreator;
import org.lorvalix.commons.jdbc.core.BatchUpdateData;
import org.lorvalix.commons.jdbc.core.SqlParameter;

public class BatchPreparedStatementCacheCreator extends AbstractBatchPreparedStatementCreator {
	private String sql;
	private List<SqlParameter> declaredParameters;
	
	public BatchPreparedStatementCacheCreator(String sql,List<SqlParameter> declaredParameters,BatchUpdateData data) {
		super(declaredParameters, sql, data);
		this.sql=sql;
		this.declaredParameters = declaredParameters;
	}
	public String getSql() {
		return sql;
	}
	
	public List<SqlParameter> getDeclaredParameters() {
		return declaredParameters;
	}
}
