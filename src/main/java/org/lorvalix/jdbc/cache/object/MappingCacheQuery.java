/*
 * Query object that either serves results through the cache manager or runs SQL through an inner
 * MappingSqlQuery. compile decides the mode. In cached mode it finds the queried tables, rewrites
 * the SQL, collects select aliases and registers with cacheManage, and any failure there switches
 * to uncached mode. Cached execution reads or fills the cache with MultiTableRow data, then
 * rebuilds plain Rows with alias values and passes them through parseResult to the subclass's
 * mapRow. Uncached execution lets the inner queryer call the subclass's mapRow on JDBC rows
 * directly.
 */
package org.lorvalix.jdbc.cache.object;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.lorvalix.commons.dao.DataAccessException;
import org.lorvalix.commons.dao.InvalidDataAccessApiUsageException;
import org.lorvalix.commons.exception.BaseRuntimeException;
import org.lorvalix.commons.jdbc.core.SqlParameter;
import org.lorvalix.commons.jdbc.object.MappingSqlQuery;
import org.lorvalix.jdbc.cache.bean.CacheResult;
import org.lorvalix.jdbc.cache.bean.CacheResultSet;
import org.lorvalix.jdbc.cache.bean.MultiTableRow;
import org.lorvalix.jdbc.cache.bean.Row;
import org.lorvalix.jdbc.cache.manage.JdbcCacheManage;
import org.lorvalix.jdbc.cache.object.abstarct.ResultCacheQuery;
import org.lorvalix.jdbc.cache.util.SqlUtil;
import org.lorvalix.util.Page;
import org.lorvalix.util.RowSelection;

public abstract class MappingCacheQuery extends ResultCacheQuery {
    private final Logger logger = Logger.getLogger(MappingCacheQuery.class);
    /**
     * Maps each select alias to its source, written either as "col" or as "table.col". It is
     * filled during compile and read when rows are rebuilt.
     */
    private Map<String, String> selectAsName = new HashMap<String, String>();
    /**
     * Holds the SQL the inner queryer runs: the rewritten SQL in cached mode, and the original sql
     * otherwise.
     */
    private String parsedSql;
    
    public MappingCacheQuery(JdbcCacheManage cacheManage, DataSource ds, String sql) {
        super(cacheManage, ds, sql);
    }


    public MappingCacheQuery(JdbcCacheManage cacheManage) {
        super(cacheManage);
    }

	public final String getParsedSql() {
		return parsedSql;
	}

	/**
	 * A value set before compile is kept in cached mode instead of the rewritten SQL. After
	 * compile, any call throws.
	 */
	public final void setParsedSql(String parsedSql) {
		if (compiled) {
			throw new RuntimeException(getClass() + "已编译，不可再执行setParsedSql操作");
		}
		this.parsedSql = parsedSql;
	}

	/**
	 * Being synchronized and checking the compiled flag makes repeat and concurrent calls no-ops
	 * once compilation has finished.
	 */
	public final synchronized void compile()
			throws InvalidDataAccessApiUsageException {
		if (compiled) {
			return;
		}
		if (ds == null) {
			throw new RuntimeException(getClass() + "未设置数据源");
		}
		if (sql == null) {
			throw new RuntimeException(getClass() + "未设置SQL");
		}
		if (isCached) {//代表使用缓存
			try {
				// When tables were designated manually, table detection, SQL rewriting and alias
				// collection are skipped, and only registration is done.
				if(!isManualDesignated()) {
					SqlUtil.getQueryTable(ds, sql, tables);
					if (parsedSql == null) {//没人设置过
						setParsedSql(SqlUtil.parseQuerySql(sql, tables));
					}
					SqlUtil.getSelectAsName(sql, selectAsName, this);
				}
				cacheManage.register(this);
			} catch (Exception e) {
				logger.debug("编译MappingCacheQuery失败" + e);
				//失败了就不缓存这个查询执行器了
				isCached = false;
			}
		}
		// This also runs after a failure in the cached branch, replacing any parsedSql already set
		// with the raw sql.
		if (!isCached) {//代表不使用缓存
			setParsedSql(sql);
		}

		compileQueryer();
		// The flag is set only after compileQueryer returns, so if it throws, the object stays
		// uncompiled and compile can be called again.
		compiled = true;
	}

	public final Page executePage(RowSelection rowSelection)
			throws DataAccessException {
		return executePage(rowSelection, new Object[0]);
	}

	public final Page executePage(RowSelection rowSelection, Object... parameters)
			throws DataAccessException {
		if (!isCached) {//不缓存就丢给原始的执行器处理
			return queryer.executePage(rowSelection, parameters);
		}
		CacheResult cacheResult = cacheManage.getQueryCache(this,
				parameters, rowSelection);
		Object cache = cacheResult.getQueryCache();
		//不是精确的就重新执行，否则从缓存得到
		if (!cacheResult.isAccurate()) {
			cache = queryer.executePage(rowSelection, parameters);
			if (cacheResult.isNoCache()) {
				cacheManage.setQueryCache(this, parameters, rowSelection, cache);
			}
		} else {
			logger.debug(getClass() + "通过缓存得到结果页成功");
		}

		return parseResult((Page) cache);
	}

	public final List<?> execute() throws DataAccessException {
		return execute(new Object[0]);
	}

	public final List<?> execute(Object... parameters)
			throws DataAccessException {
		if (!isCached) {
			return queryer.execute(parameters);
		}
		CacheResult cacheResult = cacheManage.getQueryCache(this,
				parameters, null);
		Object cache = cacheResult.getQueryCache();
		if (!cacheResult.isAccurate()) {
			cache = queryer.execute(parameters);
			if (cacheResult.isNoCache()) {
				cacheManage.setQueryCache(this, parameters, null, cache);
			}
		} else {
			logger.debug(getClass() + "通过缓存得到结果页成功");
		}

		return parseResult((List<MultiTableRow>) cache, selectAsName);
	}

	public final Object findObject() throws DataAccessException {
		return findObject(new Object[0]);
	}

	/**
	 * Zero rows give null, one row gives that row, and three rows throw with "Found 3".
	 */
	public final Object findObject(Object... parameters)
			throws DataAccessException {
		List<?> result = execute(parameters);

		if (result.size() == 0) {
			return null;
		} else if (result.size() == 1) {
			return result.get(0);
		} else {
			throw new InvalidDataAccessApiUsageException(
					"Result is not unique. Found " + result.size());
		}
	}

	protected List<Object> parseResult(List<Row> result) {
		// Wrapping the Rows in a CacheResultSet lets the subclass's mapRow read cached data
		// through the ResultSet interface. Any exception is rethrown as BaseRuntimeException.
		CacheResultSet rs = new CacheResultSet(result);

		List<Object> list = new ArrayList<Object>();
		int rowNum = 0;
		try {
			while (rs.next()) {
				list.add(mapRow(rs, rowNum++));
			}
		} catch (Exception e) {
			throw new BaseRuntimeException("转换缓存结果失败" + e);
		}

		return list;
	}

	/**
	 * 把结果集的当前行转换成返回对象
	 */
	protected abstract Object mapRow(ResultSet rs, int rowNum)
			throws SQLException;
	
    private Page parseResult(Page src) {
    	// The page's rows are rebuilt as mapped rows, and its size, start and count are carried
    	// over unchanged.
    	return new Page(parseResult(src.getDatas(), selectAsName), src.getPageSize(), src.getStart(), src.getCount());
    }
    
	private void compileQueryer() {
		if (isCached) {
			queryer = getCacheQueryer();
		} else {
			queryer = getNoCacheQueryer();
		}
		queryer.setDataSource(ds);
		queryer.setSql(parsedSql);
		// Parameters declared on this object are copied so that the inner queryer binds the same
		// arguments.
		for (SqlParameter param : declaredParameters) {
			queryer.declareParameter(param);
		}
		queryer.compile();
	}

	private MappingSqlQuery getCacheQueryer() {
		return new MappingSqlQuery() {
			protected Object mapRow(ResultSet rs, int rowNum)
					throws SQLException {
				// In cached mode, each JDBC row becomes a MultiTableRow placed against this
				// query's tables. That form is what gets cached and later rebuilt.
				Row row = Row.factory(rs);
				return MultiTableRow.getLocationRow(
						MappingCacheQuery.this, row);
			}
		};
	}

	private MappingSqlQuery getNoCacheQueryer() {
		return new MappingSqlQuery() {
			@Override
			protected Object mapRow(ResultSet rs, int rowNum)
					throws SQLException {
				return MappingCacheQuery.this.mapRow(rs, rowNum);
			}
		};
	}

	/**
	 * Each row is copied whole, then an entry is added for every alias, splitting the source at
	 * its first dot. For example, alias n mapped to "u.name" reads getValue("u", "name"), while
	 * alias total mapped to "cnt" reads getValue("cnt").
	 */
	private List<Object> parseResult(List<MultiTableRow> result, Map<String, String> selectAsName) {
		List<Row> rows = new ArrayList<Row>(result.size());
		for (MultiTableRow multiRow : result) {
			// 只要取得结果，包括返回的格式
			Row row = new Row();
			row.putRow(multiRow);// 直接把键值对放进来
			Iterator<Map.Entry<String, String>> it = selectAsName.entrySet()
					.iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				String temp = entry.getValue();
				int dot = temp.indexOf(".");
				if (dot < 0) {//没有表名的
					row.setValue(entry.getKey(), multiRow.getValue(temp));
				} else {
					row.setValue(entry.getKey(), multiRow.getValue(
							temp.substring(0, dot), temp.substring(dot + 1)));
				}
			}
			rows.add(row);
		}
		// This dispatches to a subclass override when one exists, as in CacheQueryer.
		return parseResult(rows);
	}
}
