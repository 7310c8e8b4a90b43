/*
 * Builds the query cache key string by giving TableCacheKey the SQL in place of a table name and
 * the parameters as its values.
 */
package org.lorvalix.jdbc.cache.manage.impl.bean;

/**
 * 查询缓存的键：缓存sql及参数，格式同TableCacheKey
 */
public class QueryCacheKey {

	private String sql;

	private Object[] params;

	public void setSql(String sql) {
		this.sql = sql;
	}

	public void setParams(Object[] params) {
		this.params = params;
	}

	@Override
	public String toString() {
		return new TableCacheKey(sql, params).toString();
	}
}
