/* Stand-in for the maker's org.lorvalix.zql library, written from this project's calls; the parsing is handed on to JSqlParser. */
package org.lorvalix.zql;

import java.util.Vector;

public class ZQuery implements ZStatement {

	private Vector<ZSelectItem> select = new Vector<ZSelectItem>();
	private Vector<ZFromItem> from = new Vector<ZFromItem>();
	private ZExp where;

	ZQuery(ZExp where) {
		this.where = where;
	}

	public Vector<ZSelectItem> getSelect() {
		return select;
	}

	public Vector<ZFromItem> getFrom() {
		return from;
	}

	public ZExp getWhere() {
		return where;
	}
}
