/*
 * Base class for work run in order by an InitializeThread. getJdbcCacheManage and needStop cast
 * the current thread, so they may only be called from code that an InitializeThread is running.
 */
package org.lorvalix.jdbc.cache.manage.impl.initialize.task;

import org.lorvalix.jdbc.cache.manage.JdbcCacheManage;
import org.lorvalix.jdbc.cache.manage.impl.initialize.thread.InitializeThread;

/**
 * 缓存初始化任务
 */
public abstract class InitializeTask {

	/**
	 * Milliseconds the thread sleeps before starting this task.
	 */
	private long lagTime;

	public long getLagTime() {
		return lagTime;
	}

	public void setLagTime(long lagTime) {
		this.lagTime = lagTime;
	}

	public abstract void doTask();

	public abstract String getTaskName();

	protected JdbcCacheManage getJdbcCacheManage() {
		return ((InitializeThread) Thread.currentThread()).getJdbcCacheManage();
	}

	protected boolean needStop() {
		return ((InitializeThread) Thread.currentThread()).isStopped();
	}
}
