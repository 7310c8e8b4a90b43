/*
 * Builds the cache key objects used by the cache manager. One core key is built per table of a
 * query, holding the table, its hash column and the hash value for this call. Query keys combine
 * the SQL with its parameters plus any paging, and table keys wrap a table name with key values.
 */
package org.lorvalix.jdbc.cache.manage.impl.util;

import org.lorvalix.jdbc.cache.bean.HashValue;
import org.lorvalix.jdbc.cache.bean.Table;
import org.lorvalix.jdbc.cache.manage.impl.bean.CoreCacheKey;
import org.lorvalix.jdbc.cache.manage.impl.bean.QueryCacheKey;
import org.lorvalix.jdbc.cache.manage.impl.bean.TableCacheKey;
import org.lorvalix.jdbc.cache.object.abstarct.ResultCacheQuery;
import org.lorvalix.util.RowSelection;

public class GetKeyUtils {
    /**
     * Entries in the result follow the order of queryer.getTables(). The hash value is either a
     * fixed ExactValue or the parameter at the InParam index. Any other HashValue kind, or null,
     * leaves it null. For example, InParam index 1 with params {5, "x"} gives "x".
     */
    public static CoreCacheKey[] getCoreCacheKey(ResultCacheQuery queryer, Object[] params) {
        CoreCacheKey[] result = new CoreCacheKey[queryer.getTables().size()];
        for(int i = 0; i < queryer.getTables().size(); i++) {
            Table table = queryer.getTables().get(i);
            Object hashValueDes = null;
            HashValue hashValueSrc = table.getHashValue();
            if(hashValueSrc instanceof HashValue.ExactValue) {
                hashValueDes = ((HashValue.ExactValue)hashValueSrc).getValue();
            } else if(hashValueSrc instanceof HashValue.InParam) {
                hashValueDes = params[((HashValue.InParam)hashValueSrc).getIndex()];
            }
            result[i] = getCoreCacheKey(table.getTableName(), table.getHashKey(), hashValueDes);
        }
        return result;
    }

    public static CoreCacheKey getCoreCacheKey(String table, String hashKey, Object hashValue) {
        CoreCacheKey result = new CoreCacheKey();
        result.setTableName(table);
        // A table with no hash column gets the fixed key "ALL" and an empty value, and the passed
        // hashValue is ignored. For example, ("user", null, 7) gives user/ALL/"".
        if(hashKey == null) {
            result.setHashKey("ALL");
            result.setHashValue("");
        } else {
            result.setHashKey(hashKey);
            result.setHashValue(hashValue);
        }
        return result;
    }
    
    public static QueryCacheKey getQueryCacheKey(String sql, Object[] params, RowSelection rowSelection) {
        Object[] temp = params;
        // Paging is appended to a new array so that different pages give different keys while the
        // caller's array stays unchanged. For example, params {3} with first row 20 and max rows
        // 10 become {3, 20, 10}. params must be non-null whenever rowSelection is given.
        if(rowSelection != null) {
            params = new Object[temp.length + 2];
            System.arraycopy(temp, 0, params, 0, temp.length);
            params[temp.length] = rowSelection.getFirstRow();
            params[temp.length + 1] = rowSelection.getMaxRows();
        }
        
        QueryCacheKey result = new QueryCacheKey();
        result.setSql(sql);
        result.setParams(params);
        return result;
    }
    
    public static TableCacheKey getTableCacheKey(String table, Object[] keyValue) {
    	return new TableCacheKey(table, keyValue);
    }
}
