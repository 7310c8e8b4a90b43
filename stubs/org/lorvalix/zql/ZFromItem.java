/* Stand-in for the maker's org.lorvalix.zql library, written from this project's calls; the parsing is handed on to JSqlParser. */
package org.lorvalix.zql;

public class ZFromItem {

	private String table;
	private String alias;

	public ZFromItem(String table, String alias) {
		this.table = table;
		this.alias = alias;
	}

	public String getTable() {
		return table;
	}

	/** 没有别名时为null */
	public String getAlias() {
		return alias;
	}
}
