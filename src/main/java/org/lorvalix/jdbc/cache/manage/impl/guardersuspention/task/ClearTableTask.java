/*
 * Drops every query-cache and table-cache entry of one table. If either call throws, clearAll
 * wipes all caches, locks and pending tasks instead.
 */
package org.lorvalix.jdbc.cache.manage.impl.guardersuspention.task;

import org.apache.log4j.Logger;
import org.lorvalix.jdbc.cache.manage.impl.result.ResultManager;
import org.lorvalix.jdbc.cache.manage.impl.table.TableInfoManager;

/**
 * 清理表缓存任务
 */
public class ClearTableTask extends IClearCacheTask {

	private final Logger logger = Logger.getLogger(getClass());

	private String table;

	public ClearTableTask(String table) {
		this.table = table;
	}

	@Override
	protected void doExecute(TableInfoManager schemaManager,
			ResultManager resultManager) {
		try {
			// The query cache goes first, so a failure here skips the table-cache call.
			resultManager.cleanQueryCache(table);
			resultManager.cleanTableCache(table);
		} catch (Exception e) {
			logger.debug("清除表缓存失败" + e);
			clearAll();
		}
	}
}
