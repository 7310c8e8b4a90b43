/*
 * Runs a row-mapped SQL query that returns a list, a page or a single object, going through the
 * result cache of a JdbcCacheManage when caching is on and straight to the database otherwise.
 * compile() checks the data source and SQL. For setups that are not manually designated, it passes
 * the SQL and the shared tables collection to SqlUtil, then registers this query with the cache
 * manager. It then builds an inner MappingSqlQuery whose mapRow forwards to the subclass, so
 * compile() must run before any execute call. Each execute asks the cache first, falls back to the
 * inner query when the cached answer is not accurate, and stores the fresh result only when no
 * entry existed.
 */
package org.lorvalix.jdbc.cache.object;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.lorvalix.commons.dao.DataAccessException;
import org.lorvalix.commons.dao.InvalidDataAccessApiUsageException;
import org.lorvalix.commons.jdbc.core.SqlParameter;
import org.lorvalix.commons.jdbc.object.MappingSqlQuery;
import org.lorvalix.jdbc.cache.bean.CacheResult;
import org.lorvalix.jdbc.cache.manage.JdbcCacheManage;
import org.lorvalix.jdbc.cache.object.abstarct.ResultCacheQuery;
import org.lorvalix.jdbc.cache.util.SqlUtil;
import org.lorvalix.util.Page;
import org.lorvalix.util.RowSelection;

/**
 * 查询语句的抽象。
 * 使用时先setDataSource和setSql设置基本信息，再调用
 * declareParameter声明参数。
 * 假设需要声明两个参数，则将会为占位符按顺序替换参数.
 * 该类用于mapping。
 */
public abstract class MappingResultQuery extends ResultCacheQuery{
	private final Logger logger = Logger.getLogger(MappingResultQuery.class);
	/**
	 * Drawn once per instance from a new Random, so it never changes for this object, but two
	 * instances can draw the same value.
	 */
	private final int queryKey=new Random().nextInt();
	public int getQueryKey(){
		return queryKey;
	}
	/**
	 * 从数据源建立查询。
	 * 
	 * @param cacheManage 缓存管理器
	 * 
	 * @param ds 数据源
	 * 
	 * @param sql SQL
	 */
	public MappingResultQuery(JdbcCacheManage cacheManage ,DataSource ds, String sql) {
		super(cacheManage, ds, sql);
	}
	/**
	 * 建立查询。
	 * 
	 * @param cacheManage 缓存管理器
	 */
	public MappingResultQuery(JdbcCacheManage cacheManage) {
		super(cacheManage);
	}
	/**
	 * 编译查询
	 * @throws InvalidDataAccessApiUsageException 
	 */
	public final synchronized void compile() throws InvalidDataAccessApiUsageException {
		// Repeat calls return at once, and synchronized makes concurrent callers compile only
		// once.
		if (compiled) {
			return;
		}
		if (ds == null) {
			throw new RuntimeException(getClass()+"未设置数据源");
		}
		if (sql == null) {
			throw new RuntimeException(getClass()+"未设置SQL");
		}
		// Any failure while setting up caching is logged at debug and turns caching off, so the
		// query still runs uncached instead of compile() failing.
		if(isCached){
			try{
				if(!isManualDesignated()){
					SqlUtil.getQueryTableName(sql, tables);
					SqlUtil.getHashKey(sql, tables);
					SqlUtil.getHashValue(sql, tables);
				}
				cacheManage.register(this);
			}catch(Exception e){
				logger.debug("编译MappingResultQuery失败"+e);
				isCached=false;
			}
		}
		// The inner query is built after the cache decision; compiled is set last, so an exception
		// here leaves the object uncompiled.
		compileQueryer();
		compiled = true;
	}

	/**
	 * 执行查询得到分页列表
	 * 
	 * @param selection
	 *            信息
	 * @return 列表的页包装
	 * @throws DataAccessException
	 *             数据库执行异常
	 */
	public final Page executePage(RowSelection selection)
			throws DataAccessException {
		// Passing an empty array sends the no-argument form down the same cache path.
		return executePage(selection, new Object[0]);
	}

	/**
	 * 执行查询得到分页列表
	 * 
	 * @param selection
	 *            信息
	 * @param parameters
	 *            参数
	 * @return 列表的页包装
	 * @throws DataAccessException
	 *             数据库执行异常
	 */
	public final Page executePage(RowSelection selection,
			Object... parameters) throws DataAccessException {
		if(!isCached){
			return queryer.executePage(selection, parameters);
		}
		// The lookup uses this query, the parameters and the row selection.
		CacheResult cacheResult=cacheManage.getResultCache(this, parameters, selection);
		Object cacheObj=cacheResult.getResultCache();
		if(!cacheResult.isAccurate()){
			cacheObj= queryer.executePage(selection, parameters);
			// When an entry exists but is not accurate, the fresh page is returned without being
			// written back.
			if(cacheResult.isNoCache()){
				cacheManage.setResultCache(this, parameters, selection, cacheObj);
			}
		}else{
			logger.debug(getClass()+"通过缓存得到结果页成功");	
		}
		// The cast relies on the cache holding a Page for a lookup that carried a selection.
		return (Page) cacheObj;
	}

	/**
	 * 执行查询得到列表
	 * 
	 * @return 列表
	 * @throws DataAccessException
	 *             数据库执行异常
	 */
	public final List<?> execute() throws DataAccessException {
		return execute(new Object[] {});
	}

	/**
	 * 执行查询得到列表
	 * 
	 * @param parameters
	 *            参数
	 * @return 列表
	 * @throws DataAccessException
	 *             数据库执行异常
	 */
	public final List<?> execute(Object... parameters)
			throws DataAccessException {
		if(!isCached){
			return queryer.execute(parameters);
		}
		// Selection is null here, matching the null passed to setResultCache below.
		CacheResult cacheResult=cacheManage.getResultCache(this, parameters, null);
		Object cacheObj=cacheResult.getResultCache();
		if(!cacheResult.isAccurate()){
			cacheObj=queryer.execute( parameters);
			if(cacheResult.isNoCache()){
				cacheManage.setResultCache(this, parameters, null, cacheObj);
			}
		}else{
			logger.debug(getClass()+"通过缓存得到结果页成功");	
		}
		return (List<?>) cacheObj;
	}

	/**
	 * 执行查询得到一个
	 * 
	 * @return 结果对象
	 * @throws DataAccessException
	 *             数据库执行异常
	 */
	public final Object findObject() throws DataAccessException {
		return findObject(new Object[] {});
	}

	/**
	 * 执行查询得到一个
	 * 
	 * @return 结果对象
	 * @throws DataAccessException
	 *             数据库执行异常
	 */
	public final Object findObject(Object... parameters)
			throws DataAccessException {
			// Goes through execute, so the cache applies. For example, 0 rows gives null, 1 row
			// gives that element, and 3 rows throw with "Found 3".
			List<?> result = execute(parameters);
			if (result.size() == 0) {
				return null;
			} else if (result.size() == 1) {
				return result.get(0);
			} else {
				throw new InvalidDataAccessApiUsageException(
						"Result is not unique. Found "
								+ result.size());
			}
	}

	/**
	 * Called by the inner query once per row, with that row's index.
	 */
	protected abstract Object mapRow(ResultSet rs, int rowNum)
			throws SQLException;
	
	/**
	 * Copies the data source, the SQL and the declared parameters, in declaration order, onto a
	 * fresh inner query before compiling it.
	 */
	private void compileQueryer() {
		queryer = getQueryer();
		queryer.setDataSource(ds);
		queryer.setSql(sql);
		Iterator<SqlParameter> it = declaredParameters.iterator();
		while (it.hasNext()) {
			SqlParameter param = it.next();
			queryer.declareParameter(param);
		}
		queryer.compile();
	}
	
	private MappingSqlQuery getQueryer() {
		// An anonymous subclass lets the inner query use this object's mapRow.
		return new MappingSqlQuery() {
			protected Object mapRow(ResultSet rs, int rowNum)
					throws SQLException {
				return MappingResultQuery.this.mapRow(rs, rowNum);
			}
		};
	}

}
