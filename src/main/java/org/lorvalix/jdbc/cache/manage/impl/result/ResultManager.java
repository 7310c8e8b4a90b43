/*
 * Caches JDBC query results in three memcached layers: the table cache holds single table rows
 * keyed by table and key-column values, the query cache maps a query key (built from SQL or a
 * mapped query id, the params and the row selection) to row references or a whole result object,
 * and the core cache maps each core key to a '^'-separated list of query keys. Reads go core, then
 * query, then table, and report a miss as a CacheResult wrapping an exception. Writes go table,
 * then query, then core. Invalidation deletes core keys or table rows. While clear() is flushing,
 * the shared globalLock makes every operation a miss or a no-op.
 */
package org.lorvalix.jdbc.cache.manage.impl.result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import net.rubyeye.xmemcached.KeyIterator;

import org.apache.log4j.Logger;
import org.lorvalix.commons.exception.BaseRuntimeException;
import org.lorvalix.jdbc.cache.bean.CacheResult;
import org.lorvalix.jdbc.cache.bean.MultiTableRow;
import org.lorvalix.jdbc.cache.bean.Row;
import org.lorvalix.jdbc.cache.bean.Schema;
import org.lorvalix.jdbc.cache.exception.NoCacheExcetion;
import org.lorvalix.jdbc.cache.manage.impl.bean.CoreCacheKey;
import org.lorvalix.jdbc.cache.manage.impl.bean.PageCacheValue;
import org.lorvalix.jdbc.cache.manage.impl.bean.QueryCache;
import org.lorvalix.jdbc.cache.manage.impl.bean.QueryCacheKey;
import org.lorvalix.jdbc.cache.manage.impl.bean.QueryCacheValue;
import org.lorvalix.jdbc.cache.manage.impl.bean.TableCacheKey;
import org.lorvalix.jdbc.cache.manage.impl.util.GetKeyUtils;
import org.lorvalix.jdbc.cache.manage.impl.util.MemCachedUtils;
import org.lorvalix.jdbc.cache.manage.impl.util.ThreadUtils;
import org.lorvalix.jdbc.cache.object.MappingResultQuery;
import org.lorvalix.memcache.MemcachedClient;
import org.lorvalix.memcache.TraversalMemcachedClient;
import org.lorvalix.memcache.exception.MemcachedIOException;
import org.lorvalix.util.Page;
import org.lorvalix.util.RowSelection;

/**
 * 结果缓存管理:核心缓存、查询缓存、表缓存
 */
public class ResultManager {
	private final Logger logger = Logger.getLogger(getClass());
	/**
	 * Volatile so that reader threads see the flag at once; clear() sets it, and it is reset only
	 * after all three flushes succeed.
	 */
	private volatile boolean globalLock = false;
	/**
	 * The core and table clients are traversable because the per-table clean methods walk every
	 * key group.
	 */
	private TraversalMemcachedClient coreCacheClient;
	private MemcachedClient queryCacheClient;
	private TraversalMemcachedClient tableCacheClient;
	
	public void setCoreCacheClient(TraversalMemcachedClient coreCacheClient) {
		this.coreCacheClient = coreCacheClient;
	}
	
	public void setQueryCacheClient(MemcachedClient queryCacheClient) {
		this.queryCacheClient = queryCacheClient;
	}
	
	public void setTableCacheClient(TraversalMemcachedClient tableCacheClient) {
		this.tableCacheClient = tableCacheClient;
	}

	/**
	 * 获取queryCache,
	 * 如果是分页查询 则组装一个Page返回
	 * @param keys
	 * @param sql
	 * @param params
	 * @param selection
	 * @return      
	 * CacheResult      
	 */
	public CacheResult getQueryCache(CoreCacheKey[] keys,String sql,Object[] params,RowSelection selection){
		// A null keys array throws a NullPointerException here, because it is not caught.
		if(globalLock||keys.length == 0||sql==null){
			return new CacheResult(new BaseRuntimeException("全局锁或非法参数"));
		}
		try{
			//1.获取查询缓存Key
			QueryCacheKey queryKey = GetKeyUtils.getQueryCacheKey(sql, params, selection);
			//2.查询核心缓存
			List<String> coreKeys = new ArrayList<String>();
			for(CoreCacheKey coreKey : keys){
				coreKeys.add(coreKey.toString());
			}
			// A missing core key, or a core value lacking this query key, means the query was
			// invalidated; the stale query cache entry is then never read.
			if(!isContains(coreKeys,queryKey)){
				return new CacheResult(new NoCacheExcetion("核心缓存为空"));
			}
			//3.查询缓存值
			QueryCacheValue queryValue = (QueryCacheValue)getQueryCacheValue(queryKey);
			if(queryValue == null){
				return new CacheResult(new NoCacheExcetion("查询结果缓存为空"));
			}
			//4.查询Row缓存值
			List<MultiTableRow> rows = getRowByQueryCacheValue(queryValue);
			if(rows == null){
				return new CacheResult(new NoCacheExcetion("查询表缓存为空"));
			}
			CacheResult result = new CacheResult();
			// A non-null selection means the value was stored as a PageCacheValue by
			// setQueryCache, so the cast below relies on the same selection being passed to both
			// calls.
			if(selection == null){
				result.setQueryCache(rows);
				return result;
			}
			PageCacheValue pageCache = (PageCacheValue)queryValue;
			result.setQueryCache(new Page(rows,pageCache.getPageSize(),pageCache.getStart(),pageCache.getCount()));
			return result;
		}catch(Exception e){
			logger.debug("得到查询缓存失败"+e);
			return new CacheResult(e);
		}
	}
	
	public boolean setQueryCache(CoreCacheKey[] keys,String sql,Object[] params,RowSelection selection,Map<String, Schema> schemas,Object result){
		// The result must be a List of MultiTableRow when selection is null and a Page otherwise;
		// the casts below are unchecked.
		if(globalLock||keys.length == 0||sql==null||schemas.size()==0||result == null){
			return false;
		}
		//1.获取缓存key
		QueryCacheKey queryKey = GetKeyUtils.getQueryCacheKey(sql, params, selection);
		//2.saveRow
		List<QueryCache> qcList = new ArrayList<QueryCache>();
		List<MultiTableRow> rows = null;
		if(selection == null){
			rows = (List<MultiTableRow>)result;
		}else{
			rows = ((Page)result).getDatas();
		}
		// Each table row is written to the table cache before the query value. If this loop stops
		// partway, the rows already written stay, but no query key points at them.
		for(MultiTableRow row : rows){
			QueryCache queryCache = getQueryCacheAndSaveTableRow(row, schemas);
			if(queryCache == null){
				//有一行存储失败则直接返回
				return false;
			}
			qcList.add(queryCache);
		}
		//3.保存QueryCache
		try{
			if(selection == null){
				queryCacheClient.put(queryKey.toString(), new QueryCacheValue(qcList));
			}else{
				queryCacheClient.put(queryKey.toString(), new PageCacheValue(qcList,((Page)result).getPageSize(),((Page)result).getStart(),((Page)result).getCount()));
			}
		}catch(Exception e){
			logger.debug("保存查询缓存失败"+e);
			return false;
		}
		//4.保存核心缓存
		for(CoreCacheKey queryCacheKey : keys){
			try{
				MemCachedUtils.addValue(coreCacheClient, queryCacheKey.toString(),queryKey.toString());
			}catch(Exception e){
				logger.debug("保存核心缓存失败"+e);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 查询返回结果缓存
	 *
	 * @param keys
	 * @param queryer
	 * @param params
	 * @param selection
	 * @return      
	 * CacheResult      
	 */
	public CacheResult getResultCache(CoreCacheKey[] keys,MappingResultQuery queryer,Object[] params,RowSelection selection){
		if(globalLock||keys.length == 0||queryer==null){
			return new CacheResult(new BaseRuntimeException("全局锁或非法参数"));
		}
		try{
			//1.获取查询缓存Key
			QueryCacheKey queryKey = GetKeyUtils.getQueryCacheKey(Integer.toHexString((queryer.getQueryKey())), params, selection);
			//2.查询核心缓存
			List<String> coreKeys = new ArrayList<String>();
			for(CoreCacheKey coreKey : keys){
				coreKeys.add(coreKey.toString());
			}
			if(!isContains(coreKeys,queryKey)){
				return new CacheResult(new NoCacheExcetion("查询核心缓存为空"));
			}
			//3.查询缓存
			Object allCache = getQueryCacheValue(queryKey);
			if(allCache == null){
				return new CacheResult(new NoCacheExcetion("查询结果缓存为空"));
			}else{
				CacheResult result = new CacheResult();
				result.setResultCache(allCache);
				return result;
			}
		}catch(Exception e){
			logger.debug("得到查询缓存失败"+e);
			return new CacheResult(e);
		}
	}
	
	public boolean setResultCache(CoreCacheKey[] keys,MappingResultQuery queryer,Object[] params,RowSelection selection,Object result){
		if(globalLock||keys.length == 0||queryer==null||result == null){
			return false;
		}
		//1.获取缓存key
		QueryCacheKey queryKey = GetKeyUtils.getQueryCacheKey(Integer.toHexString((queryer.getQueryKey())), params, selection);
		//2.saveQueryCache
		try {
			queryCacheClient.put(queryKey.toString(), result);
		} catch (Exception e) {
			logger.debug("保存查询缓存失败"+e);
			return false;
		}
		//3.保存核心缓存
		for(CoreCacheKey queryCacheKey : keys){
			try{
				MemCachedUtils.addValue(coreCacheClient, queryCacheKey.toString(),queryKey.toString());
			}catch(Exception e){
				logger.debug("保存核心缓存失败"+e);
				return false;
			}
		}
		return true;
	}
	
	public CacheResult getTableCache(TableCacheKey key){
		if(globalLock){
			return new CacheResult(new BaseRuntimeException("全局锁"));
		}
		try{
			Object tableCache = tableCacheClient.get(key.toString());
			if(tableCache == null){
				return new CacheResult(new NoCacheExcetion("查询表缓存为空"));
			}else{
				CacheResult result = new CacheResult();
				result.setTableCache(tableCache);
				return result;
			}
		}catch(Exception e){
			logger.debug("查询表缓存失败"+e);
			return new CacheResult(e);
		}
	}
	
	public boolean setTableCache(TableCacheKey key,Row row){
		if(globalLock){
			return false;
		}
		try{
			// The result is whatever the client's put reports, so a false return from put also
			// counts as a failure in getQueryCacheAndSaveTableRow.
			return tableCacheClient.put(key.toString(), row);
		}catch(Exception e){
			logger.debug("保存表缓存失败"+e);
			return false;
		}
	}
	
	/**
	 * 清除queryCache
	 * @param table
	 * @param clearCache 要清除的核心缓存键值
	 * @throws Exception    
	 */
	public void cleanQueryCache(String table,Map<String,List<Object>> clearCache) throws Exception{
		if(globalLock){
			return;
		}
		// Deletes the core key built with a null column and a null value. Each listed column value
		// is then deleted too, so every query indexed under them becomes a miss on its next read.
		coreCacheClient.delete(GetKeyUtils.getCoreCacheKey(table, null,null).toString()); 
		for(Entry<String,List<Object>> entry : clearCache.entrySet()){
			List<Object> keys = entry.getValue();
			for(Object obj : keys){
				coreCacheClient.delete(GetKeyUtils.getCoreCacheKey(table, entry.getKey(),obj).toString()); 
			}
		}
	}
	
	public void cleanTableCache(List<TableCacheKey> clearCache) throws Exception{
		if(globalLock){
			return;
		}
		for(TableCacheKey tableCache : clearCache){
			tableCacheClient.delete(tableCache.toString());
		}
	}
	
	/**
	 * 清除table所有相关缓存
	 * @param table
	 * @throws Exception   
	 */
	public void cleanQueryCache(String table) throws Exception{
		if(globalLock){
			return;
		}
		// Visits every key in every group of the core cache; the cost grows with the total key
		// count, not with the table's share.
		for(int i=0 ;i< coreCacheClient.getGroupCount();i++){
			KeyIterator it = coreCacheClient.getKeyIterator(i);
			while(it.hasNext()){
				String key = it.next();
				if(CoreCacheKey.isBelongTo(key, table)){
					coreCacheClient.delete(key);
				}
			}
		}
	}
	
	/**
	 * 清除table所有相关缓存
	 * @param table
	 * @throws Exception   
	 */
	public void cleanTableCache(String table) throws Exception{
		if(globalLock){
			return;
		}
		for(int i=0 ;i< tableCacheClient.getGroupCount();i++){
			KeyIterator it = tableCacheClient.getKeyIterator(i);
			while(it.hasNext()){
				String key = it.next();
				if(TableCacheKey.isBelongTo(key, table)){
					tableCacheClient.delete(key);
				}
			}
		}
	}
	
	/**
	 * 清除所有缓存,清除期间锁定全局缓存
	 */
	public synchronized void clear(){
		// A second call while a clear is already running returns at once, and the synchronized
		// method keeps two callers from setting the lock together.
		if(globalLock){
			return;
		}
		globalLock = true;
		try{
			clearThrowEx();
		}catch(Exception e){
			logger.debug("清除所有缓存失败,锁全部"+e);
			// When a flush fails, globalLock stays true, and the retry task's own clearThrowEx
			// call is what finally releases it.
			ThreadUtils.startRetryTask(new ThreadUtils.Task(){
				public void run() throws Exception{
					clearThrowEx();
				}
			});
		}
	}
	
	/**
	 * 判断核心缓存中，是否存在查询缓存key
	 * @param coreKeys
	 * @param queryKey
	 * @return    
	 */
	private boolean isContains(List<String> coreKeys,QueryCacheKey queryKey){
		// A MemcachedIOException is only logged; the null map then counts as a miss.
		Map<String,Object> coreValueMap = null;
		try {
			coreValueMap = this.coreCacheClient.get(coreKeys);
		} catch (MemcachedIOException e) {
			logger.debug("查询核心缓存失败"+e);
		}
		// A key absent from the returned map makes it smaller than the request. A repeated core
		// key in the list has the same effect, so the lookup is then a miss.
		if(coreValueMap==null||coreValueMap.size()<coreKeys.size()){
			return false;
		}
		for(Entry<String, Object> entry : coreValueMap.entrySet()){
			if(!isContains((String)entry.getValue(),queryKey)){
				return false;
			}
		}
		return true;
	}
	
	private boolean isContains(String coreValue,QueryCacheKey queryKey){
		if(coreValue == null){
			return false;
		}
		// The value is split on a literal '^' and must match a whole element. For example, "q1^q2"
		// matches "q2" but not "q".
		if(Arrays.asList(coreValue.split("\\^")).contains(queryKey.toString())){
			return true;
		}
		return false;
	}
	
	private Object getQueryCacheValue(QueryCacheKey queryKey) throws Exception{
		return this.queryCacheClient.get(queryKey.toString());
	}
	
	private List<MultiTableRow> getRowByQueryCacheValue(QueryCacheValue value){
		// Every referenced row is fetched in one batch; if even one is missing, the whole query
		// result is treated as a miss.
		Map<String,Row> tableRows = getTableCache(value.getRefTableKeys());
		if(tableRows == null){
			return null;
		}
		List<MultiTableRow>  result = new ArrayList<MultiTableRow>();
		for(QueryCache queryCache:value.getValues()){
			MultiTableRow row = new MultiTableRow();
			for(TableCacheKey tableKey : queryCache.getValues()){
				// The row size is taken before and after appending, to record the span of each
				// table. For example, a three-column first table gets start 0 and length 3, and a
				// two-column second table then gets start 3 and length 2.
				int start = row.size();
				row.putRow(tableRows.get(tableKey.toString()));
				row.setTableLocation(tableKey.getTableName(), start, row.size()-start);
			}
			result.add(row);
		}
		return result;
	}
	
	/**
	 * For each table present in the joined row, this looks up that table's schema, reads its
	 * key-column values, and records them in the returned QueryCache. It also writes that table's
	 * row to the table cache under the same key. It returns null as soon as one write fails, so
	 * the caller gives up on the whole query.
	 */
	private QueryCache getQueryCacheAndSaveTableRow(MultiTableRow row,Map<String, Schema> schemas){
		Map<String, Row> map = row.getTableRow();
		Iterator<Entry<String, Row>> it = map.entrySet().iterator();
		QueryCache result=new QueryCache();
		while(it.hasNext()){
			Entry<String, Row> entry = it.next();
			// The map key is the table name. A table without an entry in schemas yields a null
			// schema, and getKeyValue then throws.
			Schema schema = schemas.get(entry.getKey());
			Object[] keyValue = getKeyValue(row, schema);
			result.setKeyValue(entry.getKey(), keyValue);
			if(!setTableCache(GetKeyUtils.getTableCacheKey(entry.getKey(), keyValue), entry.getValue())){
				return null;
			}
		}
		return result;
	}
	
	private Object[] getKeyValue(MultiTableRow row,Schema schema){
		// There is one slot for each key column, filled in the schema's key order, so the table
		// cache key for a row depends on that order.
		Object[] values = new Object[schema.getKey().length];
		for(int i=0;i<values.length;i++){
			values[i] = row.getValue(schema.getTableName(), schema.getKey()[i]);
		}
		return values;
	}
	
	private Map<String, Row> getTableCache(Collection<TableCacheKey> keys){
		if(globalLock){
			return null;
		}
		// A set removes duplicate references, so the size check below compares against the
		// distinct keys only.
		Set<String> keyList = new HashSet<String>(keys.size());
		for(TableCacheKey key : keys){
			keyList.add(key.toString());
		}
		Map result = null;
		try {
			result = this.tableCacheClient.get(keyList);
		} catch (MemcachedIOException e) {
			logger.debug("查询表缓存失败"+e);
		}
		// This returns null under the global lock, on an IO failure, or when any requested row is
		// missing; callers treat null as a miss.
		if(result==null||result.size()<keyList.size()){
			return null;
		}
		return result;
	}
	
	private void clearThrowEx() throws Exception{
		// The lock is released only after all three flushes return. If any one throws, the lines
		// after it are skipped.
		coreCacheClient.flush();
		queryCacheClient.flush();
		tableCacheClient.flush();
		logger.debug("清除所有缓存成功,解除锁");
		globalLock =false;
	}
}
