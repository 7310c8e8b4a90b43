/* Stand-in for the maker's org.lorvalix.zql library, written from this project's calls; the parsing is handed on to JSqlParser. */
package org.lorvalix.zql;

import java.util.Vector;

public class ZInsert implements ZStatement {

	private Vector<String> columns = new Vector<String>();
	private Vector<String> values = new Vector<String>();

	public Vector<String> getColumns() {
		return columns;
	}

	/** 各值的SQL文本，参数为"?" */
	public Vector<String> getValues() {
		return values;
	}
}
