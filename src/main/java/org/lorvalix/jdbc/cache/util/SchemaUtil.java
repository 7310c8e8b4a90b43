/*
 * Reads primary-key and column names through JDBC database metadata and stores them on Table
 * objects. The collection overload runs the single-table one for each table. That overload rejects
 * blank names and skips tables that already have both keys and columns; otherwise it calls the
 * name-based overload. The name-based overload borrows a connection, passes the table name
 * upper-cased, lower-cases every returned column name and releases the connection in all cases.
 */
package org.lorvalix.jdbc.cache.util;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.sql.DataSource;

import org.lorvalix.commons.jdbc.datasource.DataSourceUtils;
import org.lorvalix.jdbc.cache.bean.Schema;
import org.lorvalix.jdbc.cache.bean.Table;

/**
 * 数据结构工具
 */
public class SchemaUtil {

    public static void getSchema(DataSource dataSource, Collection<Table> tables) throws Exception {
        for (Table st : tables) {
            getSchema(dataSource, st);
        }
    }

    public static void getSchema(DataSource dataSource, Table table) throws Exception {
        if (table.getTableName() == null || table.getTableName().trim().equals(""))
            throw new IllegalArgumentException("无效的表名");
        // Tables already filled, for example by an earlier call, cost no metadata query.
        if (table.getKey() != null && table.getColumn() != null)
            return;
        table.setSchema(getSchema(dataSource, table.getTableName()));
    }

    public static Schema getSchema(DataSource dataSource, String table) throws Exception {
        Connection conn = DataSourceUtils.getConnection(dataSource);
        try {
            Schema schema = new Schema(table);
            DatabaseMetaData metaData = conn.getMetaData();
            // Catalog and schema are null, so they do not narrow the search; only the upper-cased
            // table name does.
            ResultSet rs = metaData.getPrimaryKeys(null, null, table.toUpperCase());
            List<String> keys = new ArrayList<String>();
            while (rs.next()) {
                keys.add(rs.getString("COLUMN_NAME").toLowerCase());
            }
            rs.close();
            // A table with no primary key gets an empty array, not null.
            schema.setKey(keys.toArray(new String[keys.size()]));
            rs = metaData.getColumns(null, null, table.toUpperCase(), null);
            List<String> cols = new ArrayList<String>();
            while (rs.next()) {
                cols.add(rs.getString("COLUMN_NAME").toLowerCase());
            }
            rs.close();
            schema.setColumn(cols.toArray(new String[cols.size()]));
            return schema;
        }catch (Exception e) {
            throw new RuntimeException("获取表结构异常!");
        }finally {
            DataSourceUtils.closeConnectionIfNecessary(conn, dataSource);
        }

    }
}
