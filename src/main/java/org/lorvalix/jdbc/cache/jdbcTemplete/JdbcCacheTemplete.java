/*
 * Runs write statements through the monitoring template after first evicting the cache entries
 * they affect. For each statement it parses the target table, skips tables with no cached schema,
 * and finds the touched rows: for updates and deletes it queries them, and for inserts it takes
 * the added rows. It then evicts those rows, and for updates it also evicts by the new SET values.
 * An exception during eviction falls back to clearing the table, or the whole cache when no table
 * was parsed, and the write still runs. Eviction must come before super.update, because the
 * matching rows are read from the state the write then changes.
 */
package org.lorvalix.jdbc.cache.jdbcTemplete;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.lorvalix.commons.dao.DataAccessException;
import org.lorvalix.commons.exception.BaseRuntimeException;
import org.lorvalix.commons.jdbc.core.BatchPreparedStatementCreator;
import org.lorvalix.commons.jdbc.core.BatchPreparedStatementSetter;
import org.lorvalix.commons.jdbc.core.PreparedStatementCreator;
import org.lorvalix.commons.jdbc.core.RowMapper;
import org.lorvalix.commons.jdbc.core.SqlParameter;
import org.lorvalix.jdbc.cache.bean.Row;
import org.lorvalix.jdbc.cache.bean.Schema;
import org.lorvalix.jdbc.cache.manage.JdbcCacheManage;
import org.lorvalix.jdbc.cache.util.GetJdbcCacheManager;
import org.lorvalix.jdbc.cache.util.SqlUtil;
import org.lorvalix.jdbc.monitor.JdbcMonitorTemplate;

/**
 * 缓存的模版类主要覆盖了增删改的方法，在执行update方法之前清除缓存
 */
public class JdbcCacheTemplete extends JdbcMonitorTemplate {
	private final Logger logger = Logger.getLogger(JdbcCacheTemplete.class);
	public int update(PreparedStatementCreator psc) throws DataAccessException {
		clearCache(psc);
		return super.update(psc);
	}
	
	/**
	 * Each statement's entries are evicted before the batch starts; an exception inside one
	 * eviction is caught and only widens that statement's clear.
	 */
	public int[] update(PreparedStatementCreator[] pscs) throws DataAccessException {
		for (PreparedStatementCreator psc : pscs){
			clearCache(psc);
		}
		return super.update(pscs);
	}

	public int[] update(BatchPreparedStatementCreator bpsc) throws DataAccessException {
		clearCache(bpsc);
		return super.update(bpsc);
	}

	/**
	 * Always throws UnsupportedOperationException, so setter-based batches are not run through
	 * this template.
	 */
	public int[] update(String sql, BatchPreparedStatementSetter setter) throws DataAccessException {
		throw new UnsupportedOperationException();
	}

	public int update(String sql) throws DataAccessException {
		clearCache(sql);
		return super.update(sql);
	}
	
	public int[] update(String[] sqls) throws DataAccessException {
		for (String sql : sqls){
			clearCache(sql);
		}
		return super.update(sqls);
	}
	
	/**
	 * psc must be a PreparedStatementCacheCreator; the cast is outside the try, so any other type
	 * throws ClassCastException before the write. A null manager means no eviction at all.
	 */
	private void clearCache(PreparedStatementCreator psc){
		if (getJdbcCacheManager() == null){
			return ;
		}
		
		String tableName = null;
		PreparedStatementCacheCreator updatePscc = (PreparedStatementCacheCreator)psc;
		String sql = updatePscc.getSql();
		try {
			tableName = SqlUtil.getUpdateTable(sql);
			Schema schema = getJdbcCacheManager().getTabelSchema(tableName);
			if (schema == null){
				return ;
			}
			
			//查找受影响的表记录，按记录清除缓存
			List<Row> refCache = getRefRow(sql,updatePscc.getDeclaredParameters(),updatePscc.getParameters(),schema.getColumnAsList());
			getJdbcCacheManager().clearCache(tableName, refCache);
			
			// The rows found above carry the old column values; for an UPDATE the new SET values
			// are evicted too, each wrapped in a one-element list by addToMap.
			if (SqlUtil.isUpdate(sql)){
				getJdbcCacheManager().clearCache(tableName, addToMap(getRefHashValue(sql, updatePscc.getParameters()),
						null));
			}
		} catch (Exception e) {
			clearCache(e,tableName,sql);
		}
		
	}
	
	private void clearCache(BatchPreparedStatementCreator bpsc){
		if (getJdbcCacheManager() == null){
			return ;
		}

		String tableName = null;
		BatchPreparedStatementCacheCreator updatePscc = (BatchPreparedStatementCacheCreator)bpsc;
		String sql = updatePscc.getSql();
		try {
			tableName = SqlUtil.getUpdateTable(updatePscc.getSql());
			Schema schema = getJdbcCacheManager().getTabelSchema(tableName);
			if (schema == null){
				return ;
			}
			// Plain inserts always go row by row; any other batch of more than three rows, e.g.
			// four, clears the whole table instead of running one query per row.
			if (!SqlUtil.isInsert(updatePscc.getSql()) && updatePscc.getData().getRowNum() > 3){
				logger.debug("批量更新的数量过多，直接清除表缓存");
				getJdbcCacheManager().clearCache(tableName);
				return ;
			}
			
			List<Row> refCache = new ArrayList<Row>();
			for (int i =0;i < updatePscc.getData().getRowNum();i++){
				refCache.addAll(getRefRow(sql,updatePscc.getDeclaredParameters(),Arrays.asList(updatePscc.getData().getRow(i)),schema.getColumnAsList()));
			}
			getJdbcCacheManager().clearCache(tableName, refCache);
			
			if (SqlUtil.isUpdate(updatePscc.getSql())){
				Map<String, List<Object>> clearHashValue = new HashMap<String, List<Object>>();
				// New values from all rows are merged per column, e.g. rows setting a=1 and a=2
				// give {a=[1, 2]}.
				for (int i =0;i < updatePscc.getData().getRowNum();i++){
					addToMap(getRefHashValue(sql, Arrays.asList(updatePscc.getData().getRow(i)))
							,clearHashValue);
				}
				getJdbcCacheManager().clearCache(tableName, clearHashValue);
			}
		} catch (Exception e) {
			clearCache(e,tableName,sql);
		}
	}
	
	/**
	 * Wraps plain SQL in a creator with empty declared and value lists so it takes the same
	 * eviction path; for an UPDATE or DELETE with '?' placeholders, the sublist in
	 * getUpdateRefCache throws and the catch clears the table.
	 */
	private void clearCache(String sql){
		PreparedStatementCreator psc = new PreparedStatementCacheCreator(sql, new ArrayList<SqlParameter>(), new ArrayList<Object>());
		clearCache(psc);
	}
	
	/**
	 * With no parsed table name it clears the entire cache; otherwise it clears only the named
	 * table.
	 */
	private void clearCache(Exception e,String tableName,String sql){
		if (tableName == null){
			logger.debug("清除缓存异常导致清空数据库缓存,执行SQL: "+sql+e);
			getJdbcCacheManager().clearCache();
		}else{
			logger.debug("清除缓存异常导致清空整表,执行SQL: "+sql+e);
			getJdbcCacheManager().clearCache(tableName);
		}
	}

	/**
	 * Chooses the affected rows by statement kind. A plain insert builds one row from the
	 * parameters, and an insert-select runs its SELECT. An update or delete queries the matching
	 * rows. Any other SQL throws, and the caller turns that into a table clear.
	 */
	private List<Row> getRefRow(String sql,List<SqlParameter> declaredParameters,List<?> parameters,List<String> cols) throws Exception{
		List<Row> result =  new ArrayList<Row>();
		if (SqlUtil.isInsert(sql)){
			result.add(SqlUtil.getInsertRow(sql,parameters));
		}else if(SqlUtil.isInsertWithSelect(sql)){
			result.addAll(getInsertRowFromSelect(sql,declaredParameters,parameters));
		}else if(SqlUtil.isUpdate(sql) || SqlUtil.isDelete(sql)){
			result.addAll(getUpdateRefCache(sql,declaredParameters,parameters,cols));
		}else{
			throw new BaseRuntimeException("暂不支持的sql" + sql);  
		}
		
		return result;
		
	}
	
	/**
	 * The SELECT runs from the first 'select' in any case up to, but not including, the last ')';
	 * e.g. 'insert into t (a) (select a from s)' gives 'select a from s'.
	 */
	private List<Row> getInsertRowFromSelect(String sql,List<SqlParameter> declaredParameters,List<?> parameters){
		String querySql = sql.substring(sql.toLowerCase().indexOf("select"),
				sql.lastIndexOf(")"));
		PreparedStatementCacheCreator queryPscc = new PreparedStatementCacheCreator(querySql, declaredParameters, parameters);
		return (List<Row>)this.query(queryPscc,new RowMapper(){
			
			public Object mapRow(ResultSet rs) throws SQLException {
				return Row.factory(rs);
			}
			
		}); 
		
	}
	
	private Map<String, Object> getRefHashValue(String sql,List<?> parameters) throws Exception{
		return SqlUtil.getUpdateContent(sql,parameters);
	}
	
	//由更新/删除语句生成查询语句，查出受影响的记录
	private List<Row> getUpdateRefCache(String sql,List<SqlParameter> declaredParameters,List<?> parameters,List<String> cols) throws Exception{
		// The derived query's placeholders are matched to the last count parameters; e.g. 'update
		// t set a=? where id=?' with values [5, 7] has one '?' in the query, so the query gets
		// [7].
		String querySql = SqlUtil.getQuerySqlFromUpSql(sql,cols);
		
		int count = countChara(querySql,"?");
		List<SqlParameter> queryDeclared = declaredParameters.subList(
				declaredParameters.size()-count, declaredParameters.size());
		
		List<?> queryParameters = parameters.subList(
				parameters.size()-count, parameters.size());
		PreparedStatementCacheCreator queryPscc = new PreparedStatementCacheCreator(querySql,queryDeclared, queryParameters);
		
		
		return (List<Row>)this.query(queryPscc, new RowMapper() {
			
			public Object mapRow(ResultSet rs) throws SQLException {
				return Row.factory(rs);
			}
			
		});
	}
	
	/**
	 * Counts non-overlapping matches by cutting the string after each one; 'a=? and b=?' gives 2,
	 * and a string with no match gives 0.
	 */
	private int countChara(String s,String chara){
		int count = 0;
		int i =s.indexOf(chara);
		while(i >= 0){
			s = s.substring(i+chara.length());
			i =s.indexOf(chara);
			count++;
		}
		return count;
	}
	
	/**
	 * Appends each addend value to that key's list in sum, creating sum when it is null; e.g.
	 * {a=1, b=2} into {a=[0]} gives {a=[0, 1], b=[2]}.
	 */
	private Map<String, List<Object>> addToMap(Map<String, Object> addend,Map<String, List<Object>> sum){
		if (sum == null){
			sum = new HashMap<String, List<Object>>();
		}
		Iterator<Map.Entry<String, Object>> it = addend.entrySet().iterator();  
		while (it.hasNext()) {
			Map.Entry<String, Object> entry = it.next();
			if (!sum.containsKey(entry.getKey())){
				sum.put(entry.getKey(), new ArrayList<Object>());
			}
			sum.get(entry.getKey()).add(entry.getValue());
		}
		return sum;
	}

	/**
	 * Fetched from the static GetJdbcCacheManager on every call rather than stored, so a null
	 * result switches eviction off.
	 */
	private JdbcCacheManage getJdbcCacheManager(){
		return GetJdbcCacheManager.getJdbcCacheManager();
	}
}
