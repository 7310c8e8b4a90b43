/*
 * Exposes cached Row objects as an H2 SimpleResultSet, so row-mapping code can read cache contents
 * as it would a JDBC result.
 */
package org.lorvalix.jdbc.cache.bean;

import java.sql.Types;
import java.util.Collections;
import java.util.List;

import org.h2.tools.SimpleResultSet;

/**
 * 以缓存的行构成的结果集，供mapRow读取
 */
public class CacheResultSet extends SimpleResultSet {

	public CacheResultSet(List<Row> rows) {
		if (rows.size() > 0) {
			// Column names come from the first row only; an empty list gives a result set with no
			// columns and no rows.
			for (int i = 0; i < rows.get(0).size(); i++) {
				// Each column is declared JAVA_OBJECT with zero precision and scale, whatever its
				// stored values.
				addColumn(rows.get(0).getCol(i), Types.JAVA_OBJECT, 0, 0);
			}
		}
		for (Row row : rows) {
			Object[] values = new Object[row.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = row.getValue(i);
			}
			addRow(values);
		}
	}

	public CacheResultSet(Row row) {
		this(Collections.singletonList(row));
	}
}
