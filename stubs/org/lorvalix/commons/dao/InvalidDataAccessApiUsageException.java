/* Stand-in for the maker's org.lorvalix.commons library, written from this project's calls. */
package org.lorvalix.commons.dao;

public class InvalidDataAccessApiUsageException extends DataAccessException {

	private static final long serialVersionUID = 1L;

	public InvalidDataAccessApiUsageException(String msg) {
		super(msg);
	}
}
