/*
 * An ordered, serializable record of one result-set row, kept as two parallel lists: lowercased
 * column names and their values, one entry per position. Columns are only appended, never
 * replaced. Name lookups therefore return the first match, while duplicate names keep every value.
 * MultiTableRow extends this and relies on these positions to map cells to tables.
 */
package org.lorvalix.jdbc.cache.bean;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 结果集中的一行
 * 
 * 
 */
public class Row implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * 列集合
     */
    protected List<String> cols;
    /**
     * 值集合
     */
    protected List<Object> values;

    public Row() {
        cols = new ArrayList<String>();
        values = new ArrayList<Object>();
    }

    /**
     * 一共有多少个数据
     * 
     * @return 列数
     */
    public int size() {
        return cols.size();
    }

    /**
     * 获取第几个列的名称
     * 
     * @param index 索引
     * @return 列名
     */
    public String getCol(int index) {
        return cols.get(index);
    }

    /**
     * 获取第几个数据
     * 
     * @param index 索引
     * @return 数据
     */
    public Object getValue(int index) {
        return values.get(index);
    }

    /**
     * 查找一个列是否存在
     * 
     * @param colName 列名
     * @return 列索引
     */
    public int findCol(String colName) {
        // Lowercases the argument to match how setValue stores names, and returns -1 when the name
        // is absent.
        return cols.indexOf(colName.toLowerCase());
    }

    /**
     * 获取某个列的值
     * 
     * @param colName 列名
     * @return 列值
     */
    public Object getValue(String colName) {
        // For an absent column, findCol gives -1 and values.get(-1) throws
        // IndexOutOfBoundsException rather than returning null.
        return values.get(findCol(colName));
    }

    /**
     * 设置一个列的值
     * 
     * @param colName 列名
     * @param value 列值
     */
    public void setValue(String colName, Object value) {
        // Appends even when the name already exists, so both lists always grow together and stay
        // index-aligned.
        cols.add(colName.toLowerCase());
        values.add(value);
    }

    /**
     * 将行转化成map
     * 
     * @return Map对象
     */
    public Map<String, Object> asMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < size(); i++) {
            // Keys are uppercased, and a later duplicate column name overwrites the earlier value
            // in the map.
            map.put(getCol(i).toUpperCase(), getValue(i));
        }
        return map;
    }

    /**
     * 连接一个行到此行后面
     * 
     * @param row 行
     */
    public void putRow(Row row) {
        for (int i = 0; i < row.size(); i++) {
            setValue(row.getCol(i), row.getValue(i));
        }
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer("Row: ");
        for (int i = 0; i < cols.size(); i++) {
            buffer.append("[").append(cols.get(i)).append(":");
            buffer.append(values.get(i)).append("]");
        }
        return buffer.toString();
    }

    public static Row factory(ResultSet rs) throws SQLException {
        ResultSetMetaData metadata = rs.getMetaData();
        Row row = new Row();
        // JDBC column indexes are 1-based. Names come from getColumnName rather than from column
        // labels.
        for (int i = 1; i <= metadata.getColumnCount(); i++) {
            row.setValue(metadata.getColumnName(i), rs.getObject(i));
        }
        return row;
    }
}
