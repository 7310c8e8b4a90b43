/*
 * Checked exception for memcached communication failures, with a fixed message or a wrapped cause.
 */
package org.lorvalix.memcache.exception;

/**
 * Memcached通讯异常.
 *
 */
public class MemcachedIOException extends Exception {

	private static final long serialVersionUID = 1L;

	public MemcachedIOException() {
		super("Memcached通讯异常");
	}

	public MemcachedIOException(Throwable cause) {
		super(cause);
	}
}
