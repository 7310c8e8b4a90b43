/*
 * Stores one query's result in the query cache under a key built from the query and its
 * parameters. It also passes the cache form of the SQL, the parameters, the row selection and the
 * schema of every table the query reads.
 */
package org.lorvalix.jdbc.cache.manage.impl.guardersuspention.task;

import java.util.HashMap;
import java.util.Map;

import org.lorvalix.jdbc.cache.bean.Schema;
import org.lorvalix.jdbc.cache.bean.Table;
import org.lorvalix.jdbc.cache.manage.impl.result.ResultManager;
import org.lorvalix.jdbc.cache.manage.impl.table.TableInfoManager;
import org.lorvalix.jdbc.cache.manage.impl.util.GetKeyUtils;
import org.lorvalix.jdbc.cache.object.MappingCacheQuery;
import org.lorvalix.jdbc.cache.util.SqlUtil;
import org.lorvalix.util.RowSelection;

/**
 * 设置最核心查询缓存任务
 * 
 * 
 */
public class SetQueryTask extends ISetCacheTask {

	protected MappingCacheQuery queryer;
	protected Object[] params;
	protected RowSelection selection;
	protected Object result;

	public SetQueryTask(MappingCacheQuery queryer, Object[] params,
			RowSelection selection, Object result) {
		this.queryer = queryer;
		this.params = params;
		this.selection = selection;
		this.result = result;
	}

	protected void doExecute(TableInfoManager schemaManager,
			ResultManager resultManager) {
		// Any exception here reaches execute, which logs it; the task is not retried.
		resultManager.setQueryCache(GetKeyUtils.getCoreCacheKey(queryer,
				params), SqlUtil.getCacheSql(queryer.getSql()), params,
				selection, getSchemas(), result);
	}

	/**
	 * Keyed by table name; if two tables share a name, the later schema wins.
	 */
	private Map<String, Schema> getSchemas() {
		Map<String, Schema> result = new HashMap<String, Schema>();
		for (Table table : queryer.getTables()) {
			result.put(table.getTableName(), table.getSchema());
		}
		return result;
	}

}
