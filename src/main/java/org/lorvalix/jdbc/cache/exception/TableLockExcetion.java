/*
 * Unchecked exception with no message or state beyond its serial version.
 */
package org.lorvalix.jdbc.cache.exception;

/**
 * 表锁异常
 */
public class TableLockExcetion extends RuntimeException{

	private static final long serialVersionUID = 1L;
	
}
