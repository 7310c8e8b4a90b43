/*
 * Base for tasks that store results: they run only once every recorded table lock passes isUpTo,
 * and an empty lock map runs at once.
 */
package org.lorvalix.jdbc.cache.manage.impl.guardersuspention.task;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.lorvalix.jdbc.cache.manage.impl.lock.LockManager;

/**
 * 设置缓存任务基类
 */
public abstract class ISetCacheTask extends ICacheTask {

	@Override
	protected boolean runable(LockManager lockManager, Map<String, Long> locks)
			throws Exception {
		Iterator<Entry<String, Long>> it = locks.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, Long> entry = it.next();
			// Unlike clearing tasks, an exception here propagates, so execute logs it and drops
			// the task.
			if (lockManager.isUpTo(entry.getKey(), entry.getValue())) { // 保证所有读数据库但没写缓存的query和table已经被执行
				continue;
			} else {
				return false;
			}
		}
		return true;
	}
}
