/*
 * Queryer over MappingResultQuery that maps each JDBC row to a map from column name to value.
 * getObject reads one named column of the single row that findObject returns.
 */
package org.lorvalix.jdbc.cache.object;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.lorvalix.jdbc.cache.manage.JdbcCacheManage;

/**
 *对单个表进行查询的执行器
 *
 */
public class CacheResultQueryer extends MappingResultQuery {
    
    public CacheResultQueryer(JdbcCacheManage cacheManage, DataSource ds, String sql) {
        super(cacheManage, ds, sql);
    }
    
    public CacheResultQueryer(JdbcCacheManage cacheManage) {
        super(cacheManage);
    }

    /**
     * Uses the column names from the result set metadata. A repeated name keeps the last column's
     * value.
     */
    protected Object mapRow(ResultSet rs, int rowNum) throws SQLException {
        Map<String, Object> result = new HashMap<String, Object>();
        ResultSetMetaData rsmd = rs.getMetaData();
        int columnCount = rsmd.getColumnCount();
        for (int i = 1; i <= columnCount; i++) {
            result.put(rsmd.getColumnName(i), rs.getObject(i));
        }
        return result;
    }
    
	public Object getObject(String columnName) {
        return getObject(new Object[0], columnName);
	}
	
	@SuppressWarnings("rawtypes")
	public Object getObject(Object[] parameters, String columnName) {
        Map result = (Map) findObject(parameters);
        return result == null ? null : result.get(columnName);
	}
}
