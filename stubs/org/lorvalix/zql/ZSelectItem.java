/* Stand-in for the maker's org.lorvalix.zql library, written from this project's calls; the parsing is handed on to JSqlParser. */
package org.lorvalix.zql;

public class ZSelectItem {

	private String table;
	private String column;
	private String alias;

	public ZSelectItem(String table, String column, String alias) {
		this.table = table;
		this.column = column;
		this.alias = alias;
	}

	/** 列的表名或别名前缀，没有时为null */
	public String getTable() {
		return table;
	}

	public String getColumn() {
		return column;
	}

	public String getAlias() {
		return alias;
	}
}
