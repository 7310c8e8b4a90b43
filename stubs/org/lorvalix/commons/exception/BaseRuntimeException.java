/* Stand-in for the maker's org.lorvalix.commons library, written from this project's calls. */
package org.lorvalix.commons.exception;

public class BaseRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BaseRuntimeException(String msg) {
		super(msg);
	}
}
