package org.lorvalix.jdbc.cache.bean;

import org.lorvalix.jdbc.cache.exception.NoCacheExcetion;

/**
 * 缓存结果
 * 
 */
public class CacheResult {
	/*
	 * 异常信息
	 */
	private Exception exception = null;
	/*
	 * 结果数据缓存
	 */
	private Object resultCache;
	/*
	 * 表缓存
	 */
	private Object tableCache;
	/*
	 * 查询缓存
	 */
	private Object queryCache;

	/**
	 * 构造方法
	 */
	public CacheResult(){
	}

	/**
	 * 构造方法
	 * 
	 * @param exception
	 *            异常
	 */
	public CacheResult(Exception exception) {
		// Passing null gives the same state as the no-arg constructor.
		this.exception = exception;
	}

	/**
	 * 获取异常
	 * 
	 * @return 异常信息
	 */
	public Exception getException() {
		return exception;
	}

	/**
	 * 设置异常
	 * 
	 * @param exception
	 *            异常信息
	 */
	public void setException(Exception exception) {
		this.exception = exception;
	}

	/**
	 * 获取查询语句缓存
	 * 
	 * @return 查询语句缓存
	 */
	public Object getQueryCache() {
		return queryCache;
	}

	/**
	 * 设置查询语句缓存
	 * 
	 * @param queryCache 查询语句缓存
	 */
	public void setQueryCache(Object queryCache) {
		this.queryCache = queryCache;
	}

	/**
	 * 获取数据结果缓存
	 * 
	 * @return 数据结果缓存
	 */
	public Object getResultCache() {
		return resultCache;
	}

	/**
	 * 设置数据结果缓存
	 * 
	 * @param allCache
	 *            结果集缓存
	 */
	public void setResultCache(Object allCache) {
		this.resultCache = allCache;
	}

	/**
	 * 获取表缓存
	 * 
	 * @return 表缓存
	 */
	public Object getTableCache() {
		return tableCache;
	}

	/**
	 * 设置表缓存
	 * 
	 * @param tableCache
	 *            表缓存
	 */
	public void setTableCache(Object tableCache) {
		this.tableCache = tableCache;
	}

	/**
	 * 是否是准确的缓存
	 * 
	 * @return true/false
	 */
	public boolean isAccurate() {
		// Any stored exception makes the result inaccurate, a NoCacheExcetion included; a result
		// built with the no-arg constructor counts as accurate.
		if (exception == null) {
			return true;
		}
		return false;
	}

	/**
	 * 是否没有缓存
	 * 
	 * @return true/false
	 */
	public boolean isNoCache() {
		// instanceof is false for null, so a result without an exception is never reported as
		// no-cache; subclasses of NoCacheExcetion also count.
		if (exception instanceof NoCacheExcetion) {
			return true;
		}
		return false;
	}
}
