package org.lorvalix.jdbc.cache.bean;

import java.io.Serializable;

/**
 * 表：
 * 
 */
public class Table implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * 表名
	 */
	private String tableName;
	/**
	 * 语句中的表名
	 */
	private String asName;
	/**
	 * 哈希值的key
	 */
	private String hashKey;
	/**
	 * 哈希值的值
	 */
	private HashValue hashValue;
	/**
	 * 表结构对象
	 */
	private Schema schema;

	/**
	 * 获取表名
	 * 
	 * @return 表名
	 */
	public String getTableName() {
		return tableName;
	}

	/**
	 * 设置表名
	 * 
	 * @param tableName
	 *            表名
	 */
	public void setTableName(String tableName) {
		// A null name throws NullPointerException; equals and hashCode use this lowercased name.
		this.tableName = tableName.toLowerCase();
	}

	/**
	 * 获取语句中的表名
	 * 
	 * @return 语句中的表名
	 */
	public String getAsName() {
		return asName;
	}

	/**
	 * 设置语句中的表名
	 * 
	 * @param asName
	 *            语句中的表名
	 */
	public void setAsName(String asName) {
		// Unlike setHashKey, a null alias is not accepted.
		this.asName = asName.toLowerCase();
	}

	/**
	 * 获取哈希的键
	 * 
	 * @return 哈希的键
	 */
	public String getHashKey() {
		return hashKey;
	}

	/**
	 * 设置哈希key
	 * 
	 * @param hashKey
	 *            哈希key
	 */
	public void setHashKey(String hashKey) {
		if (hashKey != null) {
			this.hashKey = hashKey.toLowerCase();
		} else {
			this.hashKey = null;
		}
	}

	/**
	 * 获取哈希值
	 * 
	 * @return 哈希值
	 */
	public HashValue getHashValue() {
		return hashValue;
	}

	/**
	 * 设置哈希值
	 * 
	 * @param hashValue
	 *            哈希值
	 */
	public void setHashValue(HashValue hashValue) {
		this.hashValue = hashValue;
	}

	/**
	 * 获取表结构对象
	 * 
	 * @return 表结构对象
	 */
	public Schema getSchema() {
		return schema;
	}

	/**
	 * 设置表结构对象
	 * 
	 * @param schema
	 *            表结构对象
	 */
	public void setSchema(Schema schema) {
		this.schema = schema;
	}

	/**
	 * 获取主键
	 * 
	 * @return 主键
	 */
	public String[] getKey() {
		if (schema == null) {
			return null;
		}
		return schema.getKey();
	}

	/**
	 * 获取所有列
	 * 
	 * @return 所有列
	 */
	public String[] getColumn() {
		if (schema == null) {
			return null;
		}
		return schema.getColumn();
	}

	/**
	 * 获取key
	 * 
	 * @return key
	 */
	public String getKeyAsString() {
		StringBuffer buffer = new StringBuffer();
		String[] key = getKey();
		// getKey returns null without a schema, so a schema is needed; keys are comma-joined, e.g.
		// id and org give "id,org".
		for (int i = 0; i < key.length; i++) {
			buffer.append(key[i]);
			if (i < key.length - 1) {
				buffer.append(",");
			}
		}
		return buffer.toString();
	}

	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof Table)) {
			return false;
		}
		Table table = (Table) obj;
		// Equality uses the table name only; alias, hash settings and schema are ignored, and an
		// unset name throws here.
		return tableName.equals(table.getTableName());
	}

	public int hashCode() {
		// Matches equals by hashing the name alone.
		return tableName.hashCode();
	}
}
