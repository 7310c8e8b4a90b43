/*
 * Keeps per-table locks and task-initialization claims in memcached through three clients. The
 * lock for a key has two counters. Total counts the tickets issued so far, and remain counts the
 * holders that have not unlocked yet. A caller calls lock to take a numbered ticket, polls isUpTo
 * until its turn, and then calls unlock. Reads that fail count as locked or as already
 * initializing. A failed unlock or clear is handed to a background retry.
 */
package org.lorvalix.jdbc.cache.manage.impl.lock;

import java.util.List;

import org.apache.log4j.Logger;
import org.lorvalix.jdbc.cache.bean.Table;
import org.lorvalix.jdbc.cache.manage.impl.initialize.task.InitializeTask;
import org.lorvalix.jdbc.cache.manage.impl.util.ThreadUtils;
import org.lorvalix.memcache.MemcachedClient;
import org.lorvalix.memcache.exception.MemcachedIOException;

/**
 * 缓存锁
 */
public class LockManager {

	private final Logger logger = Logger.getLogger(getClass());

	private MemcachedClient totalLockClient;

	private MemcachedClient remainLockClient;

	private MemcachedClient initializeLockClient;

	public void setRemainLockClient(MemcachedClient remainLockClient) {
		this.remainLockClient = remainLockClient;
	}

	public void setTotalLockClient(MemcachedClient totalLockClient) {
		this.totalLockClient = totalLockClient;
	}

	public void setInitializeLockClient(MemcachedClient initializeLockClient) {
		this.initializeLockClient = initializeLockClient;
	}

	/*
	 * 表格是否锁定
	 */
	public boolean islocked(String key) {
		try {
			// Any stored total counter, whatever its value, counts as locked.
			Object object = totalLockClient.get(key);
			if (object != null) {
				return true;
			} else {
				return false;
			}
		} catch (MemcachedIOException e) {
			logger.debug("锁信息获取异常");
			// 假设已经锁了
			return true;
		}
	}

	/*
	 * 表格是否锁定
	 */
	public boolean islocked(List<Table> tables) {
		for (Table table : tables) {
			if (islocked(table.getTableName())) {
				return true;
			}
		}
		return false;
	}

	/*
	 * 锁表格,返回第几把锁
	 */
	public synchronized long lock(String key) throws Exception {
		// Remain is raised before total, so a ticket is never issued without being counted as
		// outstanding.
		remainLockClient.incr(key, 1, 1);
		return totalLockClient.incr(key, 1, 1);
	}

	/*
	 * 判定锁是否到当前锁了
	 */
	public boolean isUpTo(String key, long lock) throws Exception {
		Object total = totalLockClient.get(key);
		Object remain = remainLockClient.get(key);
		if (total != null && remain != null) {
			long totalLong = Long.valueOf(total.toString());
			long remainLong = Long.valueOf(remain.toString());
			// Ticket n may go once n-1 tickets have been released. For example, with total 3 and
			// remain 2 one ticket is released, so ticket 2 gets true because 2-1 equals 3-2.
			if (lock - 1 == totalLong - remainLong) {
				return true;
			} else {
				return false;
			}
		} else {
			// If either counter is missing, the caller is let through instead of waiting forever.
			logger.debug("isUpTo 时锁信息丢失");
			return true;
		}
	}

	/*
	 * 解表格锁
	 */
	public void unlock(final String table) {
		try {
			unlockThrowEx(table);
		} catch (Exception e) {
			logger.debug("解锁失败");
			ThreadUtils.startRetryTask(new ThreadUtils.Task() {

				@Override
				public void run() throws Exception {
					unlockThrowEx(table);
				}
			});

		}
	}

	/*
	 * 初始化锁
	 */
	public boolean isInitializing(InitializeTask initializTask) {
		try {
			// memcached add succeeds only when the key is absent. So the first caller claims the
			// task name, and any later or failed call returns true and the task is skipped.
			return !initializeLockClient.add(initializTask.getTaskName(), "STARTED");
		} catch (Exception e) {
			// 发生错误认为在初始化锁
			return true;
		}
	}

	/*
	 * 清除所有锁信息
	 */
	public void clear() {
		try {
			clearThrowEx();
		} catch (Exception e) {
			logger.debug("清除所有缓存失败");
			ThreadUtils.startRetryTask(new ThreadUtils.Task() {

				@Override
				public void run() throws Exception {
					clearThrowEx();
				}
			});
		}
	}

	private synchronized void unlockThrowEx(final String table) throws Exception {
		long remain = remainLockClient.decr(table, 1, 0);
		// When the last outstanding holder unlocks, both counters are deleted.
		if (remain == 0) {
			totalLockClient.delete(table);
			remainLockClient.delete(table);
		}
	}

	private void clearThrowEx() throws Exception {
		// All three clients are flushed, so every lock, ticket and initialization claim is
		// dropped.
		totalLockClient.flush();
		remainLockClient.flush();
		initializeLockClient.flush();
	}
}
