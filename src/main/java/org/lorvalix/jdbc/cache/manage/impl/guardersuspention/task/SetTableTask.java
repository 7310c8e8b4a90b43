/*
 * Stores one or more rows in the table cache, each under a key built from the table name and that
 * row's parameters.
 */
package org.lorvalix.jdbc.cache.manage.impl.guardersuspention.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.lorvalix.jdbc.cache.bean.Row;
import org.lorvalix.jdbc.cache.manage.impl.result.ResultManager;
import org.lorvalix.jdbc.cache.manage.impl.table.TableInfoManager;
import org.lorvalix.jdbc.cache.manage.impl.util.GetKeyUtils;

/**
 * 设置表缓存任务。同一个命令可能有多行数据的结果(queryForList)，所以放的是list数据。
 * 
 *
 */
public class SetTableTask extends ISetCacheTask {

	private String table;

	/**
	 * params and result are parallel lists: entry i of result is stored under the key from entry i
	 * of params.
	 */
	private List<Object[]> params = new ArrayList<Object[]>();
	
	private List<Object> result = new ArrayList<Object>();

	public SetTableTask(String table, Object[] params, Object result) {
		this.table = table;
		this.params.add(params);
		this.result.add(result);
	}
	
	/**
	 * Batch form; Arrays.asList gives fixed-size lists backed by the given arrays.
	 */
	public SetTableTask(String table, Object[][] params, Object[] result) {
		this.table = table;
		this.params = Arrays.asList(params);
		this.result = Arrays.asList(result);
	}

	@Override
	protected void doExecute(TableInfoManager schemaManager,
			ResultManager resultManager) {
		for (int i = 0; i < params.size(); i++) {
			// Each result must be a Row, or the cast fails. A failure mid-loop leaves earlier rows
			// cached, and a result list shorter than params throws IndexOutOfBoundsException.
			resultManager.setTableCache(GetKeyUtils.getTableCacheKey(table, params.get(i)),
					(Row) result.get(i));
		}
	}

}
