/*
 * Clears the cached query results of one table that match given values of its hash columns. If
 * anything fails, it falls back to clearAll, which wipes every cache, lock and pending task.
 */
package org.lorvalix.jdbc.cache.manage.impl.guardersuspention.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.log4j.Logger;
import org.lorvalix.jdbc.cache.manage.impl.result.ResultManager;
import org.lorvalix.jdbc.cache.manage.impl.table.TableInfoManager;

/**
 * 清理表缓存的特定散列列值任务
 */
public class ClearHashCacheTask extends IClearCacheTask {

	private final Logger logger = Logger.getLogger(getClass());

	private String table;

	/**
	 * Maps each column name to its changed values; columns that are not hash columns are ignored.
	 */
	private Map<String, List<Object>> hashValue;

	public ClearHashCacheTask(String table, Map<String, List<Object>> hashValue) {
		this.table = table;
		this.hashValue = hashValue;
	}

	@Override
	protected void doExecute(TableInfoManager tableInfoManager,
			ResultManager resultManager) {
		try {
			List<String> cols = tableInfoManager.getHashCols(table);
			// With no hash columns, the query cache is left untouched.
			if (cols.size() == 0) {
				return;
			}
			resultManager.cleanQueryCache(table, getClearQueryCache(cols));
		} catch (Exception e) {
			logger.debug("清除表缓存的特定散列值失败" + e);
			clearAll();
		}
	}

	/**
	 * Copies only the hash-column entries into a new map with fresh lists, e.g. {id:[1,2],
	 * name:[x]} with hash columns [id] gives {id:[1,2]}.
	 */
	private Map<String, List<Object>> getClearQueryCache(List<String> cols) {
		Map<String, List<Object>> result = new HashMap<String, List<Object>>();
		Iterator<Entry<String, List<Object>>> it = hashValue.entrySet()
				.iterator();
		while (it.hasNext()) {
			Entry<String, List<Object>> entry = it.next();
			if (cols.contains(entry.getKey())) { // 是散列列才放进去做清理缓存的依据
				result.put(entry.getKey(), new ArrayList<Object>());
				result.get(entry.getKey()).addAll(entry.getValue());
			}
		}
		return result;
	}
}
