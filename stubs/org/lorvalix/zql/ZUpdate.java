/* Stand-in for the maker's org.lorvalix.zql library, written from this project's calls; the parsing is handed on to JSqlParser. */
package org.lorvalix.zql;

import java.util.Vector;

public class ZUpdate implements ZStatement {

	private String table;
	private ZExp where;
	private Vector<String> names = new Vector<String>();
	private Vector<String> values = new Vector<String>();

	ZUpdate(String table, ZExp where) {
		this.table = table;
		this.where = where;
	}

	public String getTable() {
		return table;
	}

	public ZExp getWhere() {
		return where;
	}

	void addColumnUpdate(String name, String value) {
		names.add(name);
		values.add(value);
	}

	public int getColumnUpdateCount() {
		return names.size();
	}

	/** 从1开始 */
	public String getColumnUpdateName(int i) {
		return names.get(i - 1);
	}

	/** 从1开始，值的SQL文本 */
	public String getColumnUpdate(int i) {
		return values.get(i - 1);
	}
}
