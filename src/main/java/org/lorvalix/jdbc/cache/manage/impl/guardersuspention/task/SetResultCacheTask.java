/*
 * Stores a result-mapped query's result in the result cache. The key is built from the query and
 * its parameters, and the query itself, the parameters and the row selection are passed along with
 * the result.
 */
package org.lorvalix.jdbc.cache.manage.impl.guardersuspention.task;

import org.lorvalix.jdbc.cache.manage.impl.result.ResultManager;
import org.lorvalix.jdbc.cache.manage.impl.table.TableInfoManager;
import org.lorvalix.jdbc.cache.manage.impl.util.GetKeyUtils;
import org.lorvalix.jdbc.cache.object.MappingResultQuery;
import org.lorvalix.util.RowSelection;

/**
 * 设置结果缓存任务
 * 
 * 
 */
public class SetResultCacheTask extends ISetCacheTask {

	protected MappingResultQuery queryer;
	protected Object[] params;
	protected RowSelection selection;
	protected Object result;

	public SetResultCacheTask(MappingResultQuery queryer, Object[] params,
			RowSelection selection, Object result) {
		this.queryer = queryer;
		this.params = params;
		this.selection = selection;
		this.result = result;
	}

	@Override
	protected void doExecute(TableInfoManager schemaManager,
			ResultManager resultManager) {
		// Runs only after the inherited lock check passes; any exception is logged by execute.
		resultManager.setResultCache(GetKeyUtils.getCoreCacheKey(queryer,
				params), queryer, params, selection, result);
	}

}
