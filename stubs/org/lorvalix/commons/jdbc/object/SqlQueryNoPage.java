/* Stand-in for the maker's org.lorvalix.commons library, written from this project's calls. */
package org.lorvalix.commons.jdbc.object;

/**
 * 不分页的查询：当前线程设置了行数上限时，返回的行数不超过它
 */
public abstract class SqlQueryNoPage {

	private static ThreadLocal<Long> limits = new ThreadLocal<Long>();

	public static void setLimits(Long limit) {
		limits.set(limit);
	}

	protected static Long getLimits() {
		return limits.get();
	}
}
