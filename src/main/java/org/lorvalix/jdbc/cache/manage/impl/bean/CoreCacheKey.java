/*
 * Builds the core cache key string from table name, hash column and hash value by handing them to
 * TableCacheKey, so core keys share the table key format and isBelongTo can match them to their
 * table.
 */
package org.lorvalix.jdbc.cache.manage.impl.bean;

/**
 * 核心缓存的键：表名、散列列（没有时为ALL）及散列值，格式同TableCacheKey
 */
public class CoreCacheKey {

	private String tableName;

	private String hashKey;

	private Object hashValue;

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public void setHashKey(String hashKey) {
		this.hashKey = hashKey;
	}

	public void setHashValue(Object hashValue) {
		this.hashValue = hashValue;
	}

	@Override
	public String toString() {
		return new TableCacheKey(tableName, new Object[] { hashKey, hashValue }).toString();
	}

	public static boolean isBelongTo(String coreKey, String table) {
		return TableCacheKey.isBelongTo(coreKey, table);
	}
}
