/*
 * Base for queued cache tasks. execute polls once a second until runable says the recorded table
 * locks allow the task, then calls doExecute. It releases those locks on every exit path.
 * Subclasses supply the readiness test and the work.
 */
package org.lorvalix.jdbc.cache.manage.impl.guardersuspention.task;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.log4j.Logger;
import org.lorvalix.jdbc.cache.manage.impl.guardersuspention.serverthread.ServerThread;
import org.lorvalix.jdbc.cache.manage.impl.lock.LockManager;
import org.lorvalix.jdbc.cache.manage.impl.result.ResultManager;
import org.lorvalix.jdbc.cache.manage.impl.table.TableInfoManager;

/**
 * 缓存任务基类
 */
public abstract class ICacheTask {

	private final Logger logger = Logger.getLogger(getClass());

	/**
	 * Maps a table name to the lock value this task depends on; setting the same table twice keeps
	 * the last value.
	 */
	private Map<String, Long> tableLock = new HashMap<String, Long>();

	/**
	 * 设置当前任务依赖的表锁
	 * 
	 * @param table
	 * @param lock
	 */
	public final void setTableLock(String table, long lock) {
		this.tableLock.put(table, lock);
	}

	public final void execute(TableInfoManager tableInfoManager,
			LockManager lockManager, ResultManager resultManager) {
		try {
			while (!runable(lockManager, tableLock)) {
				// The task must run on a ServerThread, or this cast fails and the task is only
				// logged. When the thread is stopping, the task is abandoned, and finally still
				// unlocks.
				if (((ServerThread) Thread.currentThread()).isStopped()) {
					return;
				}
				Thread.sleep(1000);
			}
			doExecute(tableInfoManager, resultManager);
		} catch (Exception e) {
			logger.debug("执行ICacheTask任务出错" + e);
		} finally {
			unlock(lockManager);
		}
	}

	protected abstract boolean runable(LockManager lockManager,
			Map<String, Long> tableLock) throws Exception;

	protected abstract void doExecute(TableInfoManager tableInfoManager,
			ResultManager resultManager);

	private void unlock(LockManager lockManager) {
		Iterator<Entry<String, Long>> it = tableLock.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, Long> entry = it.next();
			lockManager.unlock(entry.getKey());
		}
	}
}
