/* Stand-in for the maker's org.lorvalix.commons library, written from this project's calls. */
package org.lorvalix.commons.dao;

/**
 * 数据访问异常
 */
public class DataAccessException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DataAccessException(String msg) {
		super(msg);
	}

	public DataAccessException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
