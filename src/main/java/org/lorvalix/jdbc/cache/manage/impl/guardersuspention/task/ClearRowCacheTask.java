/*
 * Clears the cache entries touched by a set of changed rows. Query results are dropped by the
 * values those rows hold in the table's hash columns, and table-cache entries by each row's key
 * columns; any failure triggers clearAll.
 */
package org.lorvalix.jdbc.cache.manage.impl.guardersuspention.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.lorvalix.jdbc.cache.bean.Row;
import org.lorvalix.jdbc.cache.manage.impl.bean.TableCacheKey;
import org.lorvalix.jdbc.cache.manage.impl.result.ResultManager;
import org.lorvalix.jdbc.cache.manage.impl.table.TableInfoManager;

/**
 * 清理表缓存的特定行任务
 */
public class ClearRowCacheTask extends IClearCacheTask {

	private final Logger logger = Logger.getLogger(getClass());

	private String table;

	private List<Row> rows;

	public ClearRowCacheTask(String table, List<Row> rows) {
		this.table = table;
		this.rows = rows;
	}

	@Override
	protected void doExecute(TableInfoManager tableInfoManager,
			ResultManager resultManager) {
		try {
			List<String> cols = tableInfoManager.getHashCols(table);
			String[] keys = tableInfoManager.getSchema(table).getKey();
			// The query cache is cleared first, so if this call throws, the table-cache step is
			// skipped and clearAll runs instead.
			resultManager.cleanQueryCache(table, getClearQueryCache(cols));
			resultManager.cleanTableCache(getClearTableCache(keys));
		} catch (Exception e) {
			logger.debug("清除表缓存的特定行失败" + e);
			clearAll();
		}
	}

	/**
	 * Collects the distinct values (by equals) of each hash column over all rows, e.g. g=A, g=A,
	 * g=B gives {g:[A,B]}. Each hash column gets a list.
	 */
	private Map<String, List<Object>> getClearQueryCache(List<String> cols) {
		Map<String, List<Object>> result = new HashMap<String, List<Object>>();
		for (String col : cols) {
			result.put(col, new ArrayList<Object>());
		}
		Object value;
		for (Row row : rows) {
			for (String col : cols) {
				value = row.getValue(col);
				if (!result.get(col).contains(value)) {
					result.get(col).add(value);
				}
			}
		}
		return result;
	}

	/**
	 * Builds one key per row from the key columns in schema order, e.g. key [id] with rows id=1
	 * and id=2 gives (table,[1]) and (table,[2]).
	 */
	private List<TableCacheKey> getClearTableCache(String[] keys) {
		List<TableCacheKey> result = new ArrayList<TableCacheKey>(rows.size());
		for (Row row : rows) {
			Object[] keyValues = new Object[keys.length];
			for (int i = 0; i < keys.length; i++) {
				keyValues[i] = row.getValue(keys[i]);
			}
			result.add(new TableCacheKey(table, keyValues));
		}
		return result;
	}
}
