/*
 * Holds a zero-based first row and a maximum row count, stored without checks; firstRow 20 with
 * maxRows 10 selects rows 20 through 29.
 */
package org.lorvalix.util;

import java.io.Serializable;

/**
 * 分页选择：从第firstRow行（从0开始）起取maxRows行
 */
public class RowSelection implements Serializable {

	private static final long serialVersionUID = 1L;

	private int firstRow;

	private int maxRows;

	public RowSelection(int firstRow, int maxRows) {
		this.firstRow = firstRow;
		this.maxRows = maxRows;
	}

	public int getFirstRow() {
		return firstRow;
	}

	public int getMaxRows() {
		return maxRows;
	}
}
