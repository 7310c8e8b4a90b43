/*
 * Runs each initialization task in list order on its own thread. Each task is first claimed
 * through the LockManager, so a task already claimed under its name is skipped. Tasks read the
 * cache manager and the volatile stop flag back through this thread.
 */
package org.lorvalix.jdbc.cache.manage.impl.initialize.thread;

import java.util.ArrayList;
import java.util.List;

import org.lorvalix.jdbc.cache.manage.JdbcCacheManage;
import org.lorvalix.jdbc.cache.manage.impl.initialize.task.InitializeTask;
import org.lorvalix.jdbc.cache.manage.impl.lock.LockManager;

/**
 * 缓存初始化线程
 * 
 */
public class InitializeThread extends Thread {

	private volatile boolean stop = false;

	private List<InitializeTask> taskes = new ArrayList<InitializeTask>();

	private JdbcCacheManage jdbcCacheManage;

	private LockManager lockManager;

	public InitializeThread(List<InitializeTask> taskes, JdbcCacheManage jdbcCacheManage, LockManager lockManager) {
		super();
		this.taskes = taskes;
		this.jdbcCacheManage = jdbcCacheManage;
		this.lockManager = lockManager;
	}

	public JdbcCacheManage getJdbcCacheManage() {
		return jdbcCacheManage;
	}

	public boolean isStopped() {
		return stop;
	}

	/**
	 * Setting the flag first, then interrupting, means a sleeping lag or page pause wakes and sees
	 * the stop. The join blocks the caller until run returns; this has no effect if the thread has
	 * already ended.
	 */
	public void shutdown() {
		if (this.isAlive()) {
			stop = true;
			interrupt();
			try {
				join();
			} catch (InterruptedException e) {

			}
		}
	}

	@Override
	public void run() {
		for (InitializeTask task : taskes) {
			// The claim happens before the lag sleep, so a skipped task never waits.
			if (lockManager.isInitializing(task)) {
				continue;
			}
			try {
				sleep(task.getLagTime());
			} catch (InterruptedException e) {
				// 忽略异常
			}
			// The flag is rechecked after the sleep, because shutdown may have interrupted the
			// sleep.
			if (stop) {
				return;
			}
			task.doTask();
		}
	}
}
