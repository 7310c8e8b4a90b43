/*
 * Base for clearing tasks. A task is ready once every recorded table lock passes isUpTo. clearAll
 * is the fallback: it resets every manager and empties the task queue.
 */
package org.lorvalix.jdbc.cache.manage.impl.guardersuspention.task;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.log4j.Logger;
import org.lorvalix.jdbc.cache.manage.impl.guardersuspention.serverthread.ServerThread;
import org.lorvalix.jdbc.cache.manage.impl.lock.LockManager;

/**
 * 清理缓存任务基类
 */
public abstract class IClearCacheTask extends ICacheTask {

	private final Logger logger = Logger.getLogger(getClass());

	@Override
	protected boolean runable(LockManager lockManager, Map<String, Long> locks)
			throws Exception {
		Iterator<Entry<String, Long>> it = locks.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, Long> entry = it.next();
			try {
				if (lockManager.isUpTo(entry.getKey(), entry.getValue())) { // 保证所有读数据库但没写缓存的query和table已经被执行
					continue;
				} else {
					return false;
				}
			} catch (Exception e) {
				// 获取表锁失败时视为可执行
				logger.debug("获取表锁失败");
				// Returning true here skips the check of any remaining tables.
				return true;
			}
		}
		return true;
	}

	protected void clearAll() {
		// Must run on a ServerThread. The reset also discards every queued task, including pending
		// set tasks.
		ServerThread serverThread = (ServerThread) Thread.currentThread();
		serverThread.getResultManager().clear();
		serverThread.getLockManager().clear();
		serverThread.getTableInfoManager().clearHashKeys();
		serverThread.getTaskQueue().clear();
	}
}
