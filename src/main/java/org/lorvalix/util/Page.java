/*
 * Carries one page of results with its page size, start row and total count; the constructor
 * stores all four as given, without checking them against each other or the list's size.
 */
package org.lorvalix.util;

import java.io.Serializable;
import java.util.List;

/**
 * 一页数据：datas为本页的行，start为本页起始行，count为总行数
 */
public class Page implements Serializable {

	private static final long serialVersionUID = 1L;

	private List datas;

	private int pageSize;

	private int start;

	private int count;

	public Page(List datas, int pageSize, int start, int count) {
		this.datas = datas;
		this.pageSize = pageSize;
		this.start = start;
		this.count = count;
	}

	public List getDatas() {
		return datas;
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getStart() {
		return start;
	}

	public int getCount() {
		return count;
	}
}
