/*
 * Looks up a single row by primary key, optionally through a per-table cache held by a
 * JdbcCacheManage; caching is on only when a cache manager is given. compile() fills in the table
 * name from the SQL when none is set, and the query must name exactly one table. In cached mode it
 * then loads the table schema, generates the detail SQL to run and collects column aliases into
 * selectAsName. Otherwise it runs the given SQL, or SQL generated from the schema. In cached mode
 * the inner query returns raw Row objects, which are cached per table and key, renamed by alias,
 * and passed to the subclass mapRow through a CacheResultSet. Uncached, mapRow runs on the JDBC
 * result set directly. The setters must all be called before compile().
 */
package org.lorvalix.jdbc.cache.object;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.lorvalix.commons.dao.DataAccessException;
import org.lorvalix.commons.dao.InvalidDataAccessApiUsageException;
import org.lorvalix.commons.exception.BaseRuntimeException;
import org.lorvalix.commons.jdbc.core.SqlParameter;
import org.lorvalix.commons.jdbc.object.MappingSqlQuery;
import org.lorvalix.jdbc.cache.bean.CacheResult;
import org.lorvalix.jdbc.cache.bean.CacheResultSet;
import org.lorvalix.jdbc.cache.bean.Row;
import org.lorvalix.jdbc.cache.bean.Schema;
import org.lorvalix.jdbc.cache.bean.Table;
import org.lorvalix.jdbc.cache.manage.JdbcCacheManage;
import org.lorvalix.jdbc.cache.util.SchemaUtil;
import org.lorvalix.jdbc.cache.util.SqlUtil;

/**
 * 主键查询的抽象。
 * 使用时先setDataSource和setSql设置基本信息，再调用
 * declareParameter声明参数。
 * 假设需要声明两个参数，则将会为占位符按顺序替换参数.
 * 使用MappingSqlQuery实现.
 * 用于mapping
 */
public abstract class MappingTableFind {
	private final Logger logger = Logger.getLogger(MappingTableFind.class);
	private JdbcCacheManage cacheManage;
	private MappingSqlQuery finder;
	private Table table = new Table();
	private String sql;
	/**
	 * The key is the name written onto the returned row, and the value is the column read from the
	 * cached row.
	 */
	private Map<String,String> selectAsName= new HashMap<String,String>();
	/**
	 * 被解析sql。不一定和sql相同
	 */
	private String parsedSql;
	private DataSource ds;
	private List<SqlParameter> declaredParameters = new ArrayList<SqlParameter>();
	/**
	 * Once set, every setter and declareParameter throws.
	 */
	private boolean compiled = false;
	
	//选择缓存或直接执行
	private boolean isCached=false;
	
	/**
	 * 从数据源建立主键查询。
	 * @param cacheManage 缓存管理器
	 * @param ds 数据源
	 * @param sql SQL
	 */
	public MappingTableFind(JdbcCacheManage cacheManage, DataSource ds, String sql) {
		// Delegating first sets the cache manager and isCached before the setters run.
		this(cacheManage);
		setDataSource(ds);
		setSql(sql);
	}
	
	public MappingTableFind(JdbcCacheManage cacheManage){
		this.cacheManage=cacheManage;
		// A null cache manager leaves the finder uncached for good.
		if(cacheManage!=null){
			isCached=true;
		}
	}

	/**
	 * 得到sql
	 * 
	 * @return sql
	 */
	public final String getSql() {
		return sql;
	}

	/**
	 * 设置sql。编译后不可再设置。
	 * 
	 * @param sql
	 *            sql
	 */
	public final void setSql(String sql) {
		if (compiled) {
			throw new RuntimeException(getClass()+"已编译，不可再执行setSql操作");
		}
		this.sql = sql;
	}
	
	
	/**
	 * 得到解析后sql
	 * 
	 * @return sql
	 */
	public final String getParsedSql() {
		return parsedSql;
	}

	/**
	 * 设置解析后sql。编译后不可再设置。
	 * 
	 * @param parsedSql sql
	 */
	public final void setParsedSql(String parsedSql) {
		if (compiled) {
			throw new RuntimeException(getClass()+"已编译，不可再执行setParsedSql操作");
		}
		this.parsedSql = parsedSql;
	}

	/**
	 * 设置数据源。编译后不可再设置。
	 * 
	 * @param dataSource
	 *            数据源
	 */
	public final void setDataSource(DataSource dataSource) {
		if (compiled) {
			throw new RuntimeException(getClass()+"已编译，不可再执行setDataSource操作");
		}
		this.ds = dataSource;
	}

	/**
	 * 得到表
	 * 
	 * @return 表
	 */
	public final Table getTable() {
		return table;
	}

	/**
	 * 设置数据库表名。
	 * 
	 * @param table
	 *            表名
	 */
	public final void setTable(String table) {
		if (compiled) {
			throw new RuntimeException(getClass()+"已编译，不可再执行setTable操作");
		}
		// Renames the existing Table object in place rather than replacing it.
		this.table.setTableName(table);
	}
	
	/**
	 * 设置数据库表模式。
	 * 
	 * @param schema
	 *            表模式
	 */
	public final void setTableSchema(Schema schema) {
		if (compiled) {
			throw new RuntimeException(getClass()+"已编译，不可再执行setTable操作");
		}
		table.setSchema(schema);
	}

	/**
	 * 声明参数。顺序为sql中的占位符顺序
	 * 
	 * @param param
	 *            参数
	 */
	public final void declareParameter(SqlParameter param) throws InvalidDataAccessApiUsageException {
		if (compiled) {
			throw new RuntimeException(getClass()+"已编译，不可再执行declareParameter操作");
		}
		declaredParameters.add(param);
	}
	
	/**
	 * 编译查询.
	 * @throws InvalidDataAccessApiUsageException 
	 */
	public final synchronized void compile() throws InvalidDataAccessApiUsageException {
		if (compiled) {
			return;
		}
		if (ds == null) {
			throw new RuntimeException(getClass()+"未设置数据源");
		}
		// Either the SQL or a table name is required; the other can be derived.
		if (sql == null&&table.getTableName()==null) {
			throw new RuntimeException(getClass()+"未设置基础信息");
		}
		// A query over two tables, such as a join, is rejected here, because the cache is keyed by
		// a single table name.
		if(table.getTableName()==null){
			List<String> queryTable=SqlUtil.getQueryTable(sql);
			if(queryTable.size()==1){
				table.setTableName(queryTable.get(0));
			}else{
				throw new RuntimeException(getClass()+"不合法的sql");
			}
		}
		// A parsedSql set beforehand skips schema loading and alias collection. A failure here
		// falls back to uncached mode instead of failing compile.
		if(isCached&&parsedSql==null){
			try{
				SchemaUtil.getSchema(ds, table);
				setParsedSql(SqlUtil.getDetailSql(table));
				SqlUtil.getSelectAsName(sql, selectAsName,this);
			}catch(Exception e){
				logger.debug("编译MappingCacheFinder失败"+e);
				isCached=false;
			}
		}
		// In uncached mode parsedSql is overwritten with sql, so the statement actually run is
		// always sql.
		if(!isCached){
			if (sql == null) {
				try {
					SchemaUtil.getSchema(ds, table);
					setSql(SqlUtil.getDetailSql(table));
				} catch (Exception e) {
					throw new BaseRuntimeException("得到查询SQL异常"+e);
				}
			}
			setParsedSql(sql);
		}
		//默认设置参数
		if(declaredParameters.size()==0){
			// With no declared parameters, one VARCHAR parameter is added per key column, so a
			// two-column key needs two values in findObject.
			for(int i = 0; i < table.getSchema().getKey().length; i++){
				declareParameter(new SqlParameter(Types.VARCHAR));
			}
		}
		compileFinder();
		compiled = true;
	}

	/**
	 * 执行查询
	 * 
	 * @return 结果对象
	 * @throws DataAccessException
	 *             数据库执行异常
	 */
	public final Object findObject() throws DataAccessException {
		return findObject(new Object[] {});
	}

	/**
	 * 执行查询
	 * 
	 * @return 结果对象
	 * @throws DataAccessException
	 *             数据库执行异常
	 */
	public final Object findObject(Object... parameters)
			throws DataAccessException {
		// Uncached, the inner query already applies the subclass mapRow, so its result is returned
		// as is.
		if(!isCached){
			return finder.findObject(parameters);
		}
		// Entries are keyed by table name and parameters only, not by SQL, so finders on the same
		// table share them.
		CacheResult cacheResult=cacheManage.getTableCache(table.getTableName(), parameters);
		
		Object cacheObj=cacheResult.getTableCache();
		if(!cacheResult.isAccurate()){
			cacheObj= finder.findObject(parameters);
			if(cacheResult.isNoCache()){
				cacheManage.setTableCache(table.getTableName(), parameters, cacheObj);
			}
		}else{
			logger.debug(getClass()+"通过缓存得到结果页成功");	
		}
		// Cached or freshly fetched, the value is a raw Row that still needs renaming and mapping;
		// a null Row yields null.
		return parseResult((Row) cacheObj,selectAsName);
	}
	
	/**
	 * 将行解析为对象
	 * @param row 行
	 * @return 映射结果，无数据时为null
	 */
	protected Object parseResult(Row row){
		// Wraps the single row as a result set so the subclass mapRow can read it like JDBC data,
		// always with row number 0.
		CacheResultSet rs=new CacheResultSet(row);
		Object result=null;
		try {
			if(rs.next()){
				result=mapRow(rs, 0);
			}
		} catch (Exception e) {
			// Any mapping error is rethrown unchecked with the cause's text.
			throw new BaseRuntimeException("转换缓存结果失败" + e);
		}
		return result;
	}

	protected abstract Object mapRow(ResultSet rs, int rowNum)
			throws SQLException;
	
	private void compileFinder() {
		// Chosen after compile() has settled isCached, so a cache setup failure gets the
		// direct-mapping query.
		if(isCached){
			finder = getCacheQueryer();
		}else{
			finder = getNoCacheQueryer();
		}
		finder.setDataSource(ds);
		// Runs parsedSql: the generated detail SQL when cached, and sql otherwise.
		finder.setSql(parsedSql);
		Iterator<SqlParameter> it = declaredParameters.iterator();
		while (it.hasNext()) {
			SqlParameter param = it.next();
			finder.declareParameter(param);
		}
		finder.compile();
	}
	
	private MappingSqlQuery getCacheQueryer() {
		return new MappingSqlQuery() {
			protected Object mapRow(ResultSet rs, int rowNum)
					throws SQLException {
				// Captures the current row raw so it can be cached and mapped later.
				return Row.factory(rs);
			}
		};
	}
	
	private MappingSqlQuery getNoCacheQueryer() {
		return new MappingSqlQuery() {
			protected Object mapRow(ResultSet rs, int rowNum)
					throws SQLException {
				return MappingTableFind.this.mapRow(rs, rowNum);
			}
		};
	}
	
	private Object parseResult(Row row,Map<String,String> selectAsName){
		//未查到记录
		if(row==null){
			return null;
		}
		// Alias values are set on a new Row filled from the cached one, not on the cached row. For
		// example, the entry ("userName", "USER_NAME") copies the USER_NAME value under userName.
		Row newRow=new Row();
		newRow.putRow(row);
		Iterator<Entry<String, String>> it=selectAsName.entrySet().iterator();
		while(it.hasNext()){
			Entry<String,String> entry=it.next();
			newRow.setValue(entry.getKey(), row.getValue(entry.getValue()));
		}
		return parseResult(newRow);
	}

}
