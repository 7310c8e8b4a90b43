/* Stand-in for the maker's org.lorvalix.commons library, written from this project's calls. */
package org.lorvalix.commons.jdbc.core;

/**
 * 批量更新的数据，每行为一次执行的参数
 */
public interface BatchUpdateData {
	public int getRowNum();

	public Object[] getRow(int i);
}
