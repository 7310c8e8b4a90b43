/*
 * Runs cache-maintenance tasks on a single background thread. run takes tasks from the shared
 * queue and executes each one with the three managers given at construction. Tasks also reach
 * those managers through the getters when they must reset state. shutdown sets the stop flag,
 * interrupts the thread, then waits for the loop to finish.
 */
package org.lorvalix.jdbc.cache.manage.impl.guardersuspention.serverthread;

import org.lorvalix.jdbc.cache.manage.impl.guardersuspention.queue.CacheTaskQueue;
import org.lorvalix.jdbc.cache.manage.impl.guardersuspention.task.ICacheTask;
import org.lorvalix.jdbc.cache.manage.impl.lock.LockManager;
import org.lorvalix.jdbc.cache.manage.impl.result.ResultManager;
import org.lorvalix.jdbc.cache.manage.impl.table.TableInfoManager;

/**
 * 缓存维护线程类
 * 
 */
public class ServerThread extends Thread {

	/**
	 * Volatile so that a flag set by shutdown on another thread is seen by run and by tasks that
	 * poll isStopped.
	 */
	private volatile boolean stop = false;

	private CacheTaskQueue queue;

	private TableInfoManager tableInfoManager;

	private LockManager lockManager;

	private ResultManager resultManager;

	public ServerThread(CacheTaskQueue queue,
			TableInfoManager tableInfoManager, LockManager lockManager,
			ResultManager resultManager) {
		this.queue = queue;
		this.tableInfoManager = tableInfoManager;
		this.lockManager = lockManager;
		this.resultManager = resultManager;
	}

	public CacheTaskQueue getTaskQueue() {
		return queue;
	}

	public TableInfoManager getTableInfoManager() {
		return tableInfoManager;
	}

	public LockManager getLockManager() {
		return lockManager;
	}

	public ResultManager getResultManager() {
		return resultManager;
	}

	public void shutdown() {
		this.stop = true;
		// The interrupt wakes a thread sleeping in a task's lock wait, so the stop flag is checked
		// again without a full sleep.
		this.interrupt();
		try {
			this.join();
		} catch (InterruptedException e) {
		}
	}

	public void run() {
		while (!stop) {
			ICacheTask task = this.queue.getTask();
			// A null task is skipped, and the loop checks the stop flag again.
			if (task != null) {
				task.execute(tableInfoManager, lockManager, resultManager);
			}
		}
	}

	public boolean isStopped() {
		return stop;
	}

}
