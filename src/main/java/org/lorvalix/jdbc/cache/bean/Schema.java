/*
 * Describes a cached table by its name, its key columns and all of its columns.
 */
package org.lorvalix.jdbc.cache.bean;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * 表结构：表名、主键列、全部列（均为小写）
 */
public class Schema implements Serializable {

	private static final long serialVersionUID = 1L;

	private String tableName;

	private String[] key;

	private String[] column;

	public Schema(String tableName) {
		// Only the table name is lowercased here, while key and column arrays are stored as given;
		// a null name throws NullPointerException.
		this.tableName = tableName.toLowerCase();
	}

	public String getTableName() {
		return tableName;
	}

	public String[] getKey() {
		return key;
	}

	public void setKey(String[] key) {
		this.key = key;
	}

	public String[] getColumn() {
		return column;
	}

	public void setColumn(String[] column) {
		this.column = column;
	}

	public List<String> getColumnAsList() {
		// Arrays.asList returns a fixed-size view over the array, so set calls on it write into
		// column; column must be set first or this throws NullPointerException.
		return Arrays.asList(column);
	}
}
