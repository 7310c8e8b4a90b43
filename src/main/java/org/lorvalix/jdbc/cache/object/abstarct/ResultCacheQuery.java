/*
 * Holds the settings of a SQL query object that may be answered from a cache: the SQL text, the
 * data source, the tables the query uses and its declared parameters. Each setter checks the
 * compiled flag and throws once it is set, so all setup must happen before compilation. Passing a
 * non-null cache manager to a constructor marks the query as cached. addTable records that tables
 * were supplied by hand, while setHashKey adds a table without touching that flag.
 */
package org.lorvalix.jdbc.cache.object.abstarct;

import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.lorvalix.commons.dao.InvalidDataAccessApiUsageException;
import org.lorvalix.commons.jdbc.core.SqlParameter;
import org.lorvalix.commons.jdbc.object.MappingSqlQuery;
import org.lorvalix.jdbc.cache.bean.Table;
import org.lorvalix.jdbc.cache.manage.JdbcCacheManage;

/**
 * SQL查询对象
 */
public abstract class ResultCacheQuery {
    /**
     * May be null; isCached is derived from it only at construction, so replacing it later does
     * not update isCached.
     */
    protected JdbcCacheManage cacheManage;
    protected MappingSqlQuery queryer;
    protected List<Table> tables = new ArrayList<Table>();
    protected String sql;
    protected DataSource ds;
    protected List<SqlParameter> declaredParameters = new ArrayList<SqlParameter>();
    /**
     * Once true, every setter here throws a RuntimeException; nothing in this class sets it, so
     * subclasses must.
     */
    protected boolean compiled = false;
    protected boolean isCached = false;
    /**
     * Becomes true on the first addTable call and is never reset here.
     */
    protected boolean isManualDesignated = false;

    public ResultCacheQuery(JdbcCacheManage cacheManage, DataSource ds, String sql) {
        // Delegating first sets the cache manager and isCached before the setters run; their
        // compile checks pass because compiled starts false.
        this(cacheManage);
        setDataSource(ds);
        setSql(sql);
    }

    public ResultCacheQuery(JdbcCacheManage cacheManage) {
        this.cacheManage = cacheManage;
        if (cacheManage != null)
            isCached = true;
    }

    /**
     * 返回该SQL设计的表的对象单元列表
     */
    public final List<Table> getTables() {
        // Returns the live list, so callers that change it change this query's tables.
        return tables;
    }

    /**
     * 获得sql
     */
    public final String getSql() {
        return sql;
    }

    /**
     * 设置SQL，只有在未编译前支持设置
     * 
     * @param sql
     * 
     */
    public final void setSql(String sql) {
        if (compiled)
            throw new RuntimeException(getClass() + "已编译，不可再执行setSql操作");
        this.sql = sql;
    }

    /**
     * 设置数据源，只有在未编译前支持设置
     * 
     * @param dataSource
     * 
     */
    public final void setDataSource(DataSource dataSource) {
        if (compiled)
            throw new RuntimeException(getClass() + "已编译，不可再执行setDataSource操作");
        this.ds = dataSource;
    }

    /**
     * 添加设计表，只有在未编译前支持添加，如果用此方法添加，可以减少设计表的开销
     * 
     * @param table
     * 
     */
    public final void addTable(Table table) {
        if (compiled)
            throw new RuntimeException(getClass() + "已编译，不可再执行addTable操作");
        // The flag is set before the add, so it stays true even if later setup fails.
        isManualDesignated = true;
        tables.add(table);
    }

    /**
     * 设置键值
     * 
     * @param tableName
     * @param hashKey
     */
    public final void setHashKey(String tableName, String hashKey) {
        if (compiled)
            throw new RuntimeException(getClass() + "已编译，不可再执行setHashKey操作");
        // Both names are lower-cased to match the lower-case schema names; a null tableName or
        // hashKey throws NullPointerException before anything is added.
        Table table = new Table();
        table.setTableName(tableName.toLowerCase());
        table.setHashKey(hashKey.toLowerCase());
        tables.add(table);
    }

    /**
     * 添加参数，[!]仅当使用preparedStatement化编译时需要此方法<br>
     * [!]只有在未编译前支持添加
     * 
     * @param param
     * @throws InvalidDataAccessApiUsageException
     */
    public final void declareParameter(SqlParameter param) throws InvalidDataAccessApiUsageException {
        if (compiled)
            throw new RuntimeException(getClass() + "已编译，不可再执行declareParameter操作");
        // Parameters keep the order in which they were declared.
        declaredParameters.add(param);
    }

    public boolean isManualDesignated() {
        return isManualDesignated;
    }
}
