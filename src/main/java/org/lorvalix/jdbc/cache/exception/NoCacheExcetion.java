/*
 * Unchecked exception that carries only a caller-supplied message.
 */
package org.lorvalix.jdbc.cache.exception;

public class NoCacheExcetion extends RuntimeException{

	private static final long serialVersionUID = 1L;

	public NoCacheExcetion(String msg) {
		super(msg);
	}
}
