/*
 * A Row holding the concatenated cells of a multi-table result, plus a map from each table name to
 * the contiguous range of cell positions that its columns occupy. getLocationRow builds one by
 * appending a plain row's cells, then assigning ranges in the order the query lists its tables,
 * each as wide as that table's column array. Lookups by table and column search only inside that
 * table's range. getTableRow splits the row back into one Row per table.
 */
package org.lorvalix.jdbc.cache.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lorvalix.jdbc.cache.object.MappingCacheQuery;
import org.lorvalix.jdbc.cache.object.abstarct.ResultCacheQuery;

/**
 * 多表链接结果集，一个cell对应的表。
 * 
 * 
 */
public class MultiTableRow extends Row {
    private static final long serialVersionUID = 1L;
    /**
     * Keyed by table name. Ranges are half-open, and they never overlap when built by
     * getLocationRow.
     */
    private Map<String, Range> tableLocation = new HashMap<String, Range>();
    public void setTableLocation(String table, int start, int length) {
        tableLocation.put(table, new Range(start, length));
    }

    public Object getValue(String table, String colName) {
        int index = findCol(table, colName);
        if (index < 0) {
            return null;
        } else {
            return values.get(index);
        }
    }

    /**
     * Linear scan over the ranges. It returns null when no range covers the index, and toString
     * then prints that cell's table as "null".
     */
    public String getBelongTable(int index) {
        for(Map.Entry<String, Range> entry : tableLocation.entrySet()) {
            if(entry.getValue().contain(index)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * The name is lowercased because Row stores column names lowercased. The search is limited to
     * the table's range, so a same-named column of another table is never matched: a range with
     * start 3 and length 2 checks only indexes 3 and 4.
     */
    public int findCol(String table, String colName) {
        for (int i = tableLocation.get(table).getStart(); i < tableLocation.get(table).getEnd(); i++) {
            if (cols.get(i).equals(colName.toLowerCase())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Each per-table Row receives its columns in range order. Because the result is a HashMap, the
     * order of tables in it is not kept.
     */
    public Map<String, Row> getTableRow() {
        Map<String, Row> result = new HashMap<String, Row>();
        for(Map.Entry<String, Range> entry : tableLocation.entrySet()) {
            Row row = new Row();
            for(int i=entry.getValue().getStart(); i < entry.getValue().getEnd(); i++) {
                row.setValue(cols.get(i), values.get(i));
            }
            result.put(entry.getKey(), row);
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer("Row: ");
        for (int i = 0; i < cols.size(); i++) {
            buffer.append("[").append(getBelongTable(i)).append(".").append(cols.get(i)).append(":");
            buffer.append(values.get(i)).append("]");
        }
        return buffer.toString();
    }

    public static List<MultiTableRow> getLocationRowList(MappingCacheQuery queryer, List<Row> rowList) {
        List<MultiTableRow> lrList = new ArrayList<MultiTableRow>();
        for (Row row : rowList) {
            lrList.add(getLocationRow(queryer, row));
        }
        return lrList;
    }

    /**
     * Assumes the row's cells are laid out in the same order and widths as queryer.getTables().
     * For example, tables with 3 and 2 columns get ranges [0,3) and [3,5).
     */
    public static MultiTableRow getLocationRow(ResultCacheQuery queryer, Row row) {
        MultiTableRow lr = new MultiTableRow();
        lr.putRow(row);
        int start = 0;
        for (Table table : queryer.getTables()) {
            lr.setTableLocation(table.getTableName(), start, table.getColumn().length);
            start += table.getColumn().length;
        }
        return lr;
    }

    private static class Range {
        private final int start;
        private final int length;
        private final int end;

        public Range(int start, int length){
            this.start = start;
            this.length = length;
            // end is computed once so that contain, findCol and getTableRow can all use it
            // directly.
            this.end = start + length;
        }

        public int getStart() {
            return start;
        }

        public int getLength() {
            return length;
        }

        public int getEnd() {
            return end;
        }

        public boolean contain(int i) {
            // end is exclusive, as in findCol and getTableRow
            if (i >= start && i < end){
                return true;
            }  else {
                return false;
            }
        }
    }
}
