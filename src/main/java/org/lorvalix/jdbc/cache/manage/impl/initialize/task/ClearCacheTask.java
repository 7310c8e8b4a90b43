/*
 * An initialization task under the fixed name CLEAR_CACHE that clears the running thread's cache
 * and ignores any failure.
 */
package org.lorvalix.jdbc.cache.manage.impl.initialize.task;

/**
 * 清除缓存任务
 * 
 */
public class ClearCacheTask extends InitializeTask {

	@Override
	public String getTaskName() {
		return "CLEAR_CACHE";
	}

	@Override
	public void doTask() {
		try {
			getJdbcCacheManage().clearCache();
		} catch (Exception e) {
			// 忽略异常
		}
	}
}
