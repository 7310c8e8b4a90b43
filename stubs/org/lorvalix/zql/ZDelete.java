/* Stand-in for the maker's org.lorvalix.zql library, written from this project's calls; the parsing is handed on to JSqlParser. */
package org.lorvalix.zql;

public class ZDelete implements ZStatement {

	private String table;
	private ZExp where;

	ZDelete(String table, ZExp where) {
		this.table = table;
		this.where = where;
	}

	public String getTable() {
		return table;
	}

	public ZExp getWhere() {
		return where;
	}
}
