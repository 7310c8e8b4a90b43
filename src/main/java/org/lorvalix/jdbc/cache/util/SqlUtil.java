/*
 * Parses SQL with the Zql parser and derives cache bookkeeping from it. getQueryTable(ds, sql,
 * tables) runs a fixed pipeline. It collects the FROM tables, loads their schema, picks a hash key
 * for each table from the equality conditions in the WHERE clause, then binds a value to each key
 * and clears keys that got none. Other helpers rewrite SQL text into column-list selects, cache
 * key strings, primary-key lookups and selects over an update's or delete's rows. They also
 * classify statements and pull inserted or updated values out of statements, filling in positional
 * parameters.
 */
package org.lorvalix.jdbc.cache.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.sql.DataSource;

import org.lorvalix.commons.exception.BaseRuntimeException;
import org.lorvalix.jdbc.cache.bean.HashValue;
import org.lorvalix.jdbc.cache.bean.Row;
import org.lorvalix.jdbc.cache.bean.Table;
import org.lorvalix.jdbc.cache.object.MappingCacheQuery;
import org.lorvalix.jdbc.cache.object.MappingTableFind;
import org.lorvalix.zql.ZDelete;
import org.lorvalix.zql.ZExp;
import org.lorvalix.zql.ZExpression;
import org.lorvalix.zql.ZFromItem;
import org.lorvalix.zql.ZInsert;
import org.lorvalix.zql.ZQuery;
import org.lorvalix.zql.ZSelectItem;
import org.lorvalix.zql.ZStatement;
import org.lorvalix.zql.ZUpdate;
import org.lorvalix.zql.ZqlParser;

/**
 * 操作SQL字符串的工具类
 */
public class SqlUtil {

    public static void getQueryTable(DataSource ds, String sql, List<Table> tables)
            throws Exception {

        // The order matters: getHashKey needs the columns from the schema step, and getHashValue
        // matches on the keys that getHashKey sets.
        getQueryTableName(sql, tables);

        SchemaUtil.getSchema(ds, tables);

        getHashKey(sql, tables);

        getHashValue(sql, tables);
    }

    public static void getQueryTableName(String sql, List<Table> tables) throws Exception {
        // Casts the parsed statement to ZQuery, so a non-select statement throws
        // ClassCastException to the caller.
        Vector<?> vct = ((ZQuery) new ZqlParser(sql).readStatement()).getFrom();
        for (Object o : vct) {
            ZFromItem fromItem = (ZFromItem) o;
            Table st = new Table();
            st.setTableName(fromItem.getTable());
            if (fromItem.getAlias() == null)
                st.setAsName(fromItem.getTable());
            else
                st.setAsName(fromItem.getAlias());
            // Relies on Table's equals. When an equal table is already listed, such as one added
            // by hand, no duplicate is added, and its alias is filled in only if it is missing.
            int idx = tables.indexOf(st);

            if (idx < 0) {
                tables.add(st);
            }else {
                Table st1 = tables.get(idx);
                if (st1.getAsName() == null)
                    st1.setAsName(st.getAsName());
            }
        }
    }

    public static void getHashKey(String sql, List<Table> tables) {
        for (Table st : tables) {
            // Tables that already have a key, such as ones given through setHashKey, are not
            // parsed again.
            if (st.getHashKey() == null)
                getHashKey(sql, st);
        }
    }

    private static void getHashKey(String sql, Table table) {
        try {
            ZExp zExp = ((ZQuery) new ZqlParser(sql).readStatement()).getWhere();
            // Only a WHERE clause parsed as a compound expression is examined; a missing WHERE
            // leaves the key unset.
            if (!(zExp instanceof ZExpression))
                return;
            Vector<?> operands = ((ZExpression) zExp).getOperands();
            for (Object operand : operands) {
                // Stops at the first operand that is not itself an expression and ignores the
                // remaining ones.
                if (!(operand instanceof ZExpression))
                    return;
                String left = ((ZExpression) operand).getOperand(0).toString();
                String right = ((ZExpression) operand).getOperand(1).toString();
                String col = getCol(left, table);
                if (col == null)
                    continue;
                // Only equality against "?", a quoted literal or a digits-and-dots literal
                // qualifies, and a later match overwrites an earlier one. For example, "where
                // t.id=? and t.code='x'" with alias t ends with key code.
                if (((ZExpression) operand).getOperator().equals("=")
                        && (right.equals("?") || right.startsWith("'") || isNumeric(right))) {
                    table.setHashKey(col);
                }
            }
        }catch (Exception e) {
        }
    }

    private static String getCol(String left, Table table) {
        int idx = left.indexOf(".");

        // Needs the column list from the schema step; if it is null, the exception is swallowed by
        // getHashKey's catch, and the key stays unset.
        List<String> cols = Arrays.asList(table.getColumn());

        // A qualified name counts only when its prefix equals this table's alias, and the part
        // after the dot is returned without checking it against the columns. An unqualified name
        // must match one of the lower-case schema columns exactly. For example, "t.ID" with alias
        // t returns "ID".
        if (idx > 0 && left.substring(0, idx).equals(table.getAsName())) {
            return left.substring(idx + 1);
        }else if (idx <= 0 && cols.contains(left)) {
            return left;
        }
        return null;
    }

    private static boolean isNumeric(String str) {
        // Scans from the end. The empty string and "1.2.3" both return true, while a leading minus
        // sign returns false.
        for (int i = str.length(); --i >= 0;) {
            if (!Character.isDigit(str.charAt(i)) && str.charAt(i) != '.')
                return false;
        }
        return true;
    }

    public static void getHashValue(String sql, List<Table> tables) {

        try {
            ZStatement st = new ZqlParser(sql).readStatement();
            if (!(st instanceof ZQuery))
                return;
            ZQuery zQuery = (ZQuery) st;
            // Casts without checking, so a missing or non-compound WHERE throws. The catch
            // swallows it, and the loop below then clears every key.
            ZExpression zExp = (ZExpression) zQuery.getWhere();
            Vector<?> operands = zExp.getOperands();
            // Counts "?" right operands in order, so each InParam holds the placeholder's position
            // among the top-level conditions. For example, "where a.x=? and a.id=?" with key id
            // gives InParam(1).
            int paramIndex = 0;
            for (int i = 0; i < operands.size(); i++) {
                zExp = (ZExpression) operands.get(i);
                String left = zExp.getOperand(0).toString();
                Object right = zExp.getOperand(1).toString();
                Table table = getRefTableByHashKey(left, tables);
                // The first matching condition binds a table's value, and later ones are ignored.
                if (table != null && table.getHashValue() == null) {
                    if (right.equals("?")) {
                        table.setHashValue(new HashValue.InParam(paramIndex));
                    }else {
                        // 目前没有判断类型的方法，因此在这里无法判断是否带单引号
                        table.setHashValue(new HashValue.ExactValue(right));
                    }
                }
                if (right.equals("?")) {
                    paramIndex++;
                }
            }
        }catch (Exception e) {
        }

        // A key with no bound value is dropped, so afterwards a table has either both a key and a
        // value, or neither.
        for (Table table : tables) {
            if (table.getHashValue() == null)
                table.setHashKey(null);
        }
    }

    private static Table getRefTableByHashKey(String left, List<Table> tables) {
        String alias = null;
        String col = left;
        int idx = left.indexOf(".");
        if (idx > 0) {
            alias = left.substring(0, idx);
            col = left.substring(idx + 1);
        }
        for (Table table : tables) {
            // An unqualified name matches any table with that key, and the first such table in
            // list order is returned.
            if ((alias == null || alias.equals(table.getAsName()))
                    && col.equals(table.getHashKey()))
                return table;
        }
        return null;
    }

    /**
     * 根据表定义, 产生查询SQL.
     * 
     * @param sql
     * @return select tb1.id,tb1.col1,tb2.id,tb2.col2 from ......
     */
    public static String parseQuerySql(String sql, List<Table> tables) {
        // Lists alias.column for every table in order, then appends the original SQL from its
        // first "from" onward. For example, alias t with columns id and name gives "select
        // t.id,t.name from ...".
        StringBuffer buf = new StringBuffer("select ");
        for (int i = 0; i < tables.size(); i++) {
            Table table = tables.get(i);
            for (int j = 0; j < table.getColumn().length; j++) {
                if (i != 0 || j != 0)
                    buf.append(",");
                buf.append(table.getAsName()).append(".").append(table.getColumn()[j]);
            }
        }
        // A length of 7 is just "select ", meaning no columns were listed, so "*" is used instead.
        if (buf.length() == 7)
            buf.append("*");
        buf.append(" ").append(getSqlStartWithFrom(sql));

        return buf.toString();
    }

    /**
     * 根据条件获得缓存sql
     * 
     * @param sql
     * @return from_b_where_...
     */
    public static String getCacheSql(String sql) {
        // Null input returns null; a statement without "from" is used whole.
        sql = getSqlStartWithFrom(sql);
        if (sql == null)
            return null;
        // Joins the space-separated words with underscores and skips the empty tokens left by
        // repeated spaces. For example, "select * from b where id=?" becomes "from_b_where_id=?".
        String[] token = sql.split(" ");
        StringBuffer result = new StringBuffer(token[0]);
        for (int i = 1; i < token.length; i++) {
            if (token[i].length() == 0)
                continue;
            result.append("_").append(token[i]);
        }
        return result.toString();
    }

    private static String getSqlStartWithFrom(String sql) {
        if (sql == null)
            return null;
        // Cuts at the first "from" in any letter case, even one inside a longer word.
        int pos1 = sql.toLowerCase().indexOf("from");
        if (pos1 < 0)
            return sql;
        return sql.substring(pos1);
    }

    /**
     * 获得细节sql
     * 
     * @return select id,name,age from b where id=?
     */
    public static String getDetailSql(Table table) {
        // Builds a select of all columns, looked up by every primary-key column as a placeholder.
        // For example, columns id and name with key id give "select id,name from b where id=?".
        StringBuffer sql = new StringBuffer("select ");
        for (int i = 0; i < table.getColumn().length; i++) {
            sql.append(table.getColumn()[i]);
            if (i != table.getColumn().length - 1)
                sql.append(",");
        }
        // A length of 7 means no columns were appended, so "*" is used instead.
        if (sql.length() == 7)
            sql.append("*");
        sql.append(" from ").append(table.getTableName()).append(" where ");
        for (int i = 0; i < table.getKey().length; i++) {
            if (i != 0)
                sql.append(" and ");
            sql.append(table.getKey()[i]).append("=").append("?");
        }
        return sql.toString();
    }

    /**
     * 可以是insert、update、delete语句
     * 
     * @param sql
     */
    public static String getUpdateTable(String sql) {
        // The statement is lower-cased first, so the returned name is lower case. For example,
        // "update T set a=1" yields "t".
        sql = sql.toLowerCase().trim();
        if (sql.startsWith("insert")) {
            sql = sql.substring(sql.indexOf("insert") + 6).trim();
            sql = sql.substring(sql.indexOf("into") + 4).trim();
            return sql.split(" ")[0];
        }
        if (sql.startsWith("update")) {
            sql = sql.substring(sql.indexOf("update") + 6).trim();
            return sql.split(" ")[0];
        }
        if (sql.startsWith("delete")) {
            sql = sql.substring(sql.indexOf("delete") + 6).trim();
            sql = sql.substring(sql.indexOf("from") + 4).trim();
            return sql.split(" ")[0];
        }
        // Any other statement type, including a select, throws BaseRuntimeException.
        throw new BaseRuntimeException("非更新语句");
    }

    /**
     * Returns the FROM table names in lower case; a parse failure or a non-select statement throws
     * BaseRuntimeException.
     */
    public static List<String> getQueryTable(String sql) {
        ZStatement st = null;
        try {
            st = new ZqlParser(sql).readStatement();
        }catch (Exception e) {
            throw new BaseRuntimeException("无法处理的SQL");
        }
        List<String> result = new ArrayList<String>();
        if (st instanceof ZQuery) {
            Vector<?> vct = ((ZQuery) st).getFrom();
            for (int i = 0; i < vct.size(); i++) {
                ZFromItem fromItem = (ZFromItem) vct.get(i);
                result.add(fromItem.getTable().toLowerCase());
            }
            return result;
        }else
            throw new BaseRuntimeException("非更新语句");
    }

    /**
     * Builds a select of the given columns over the table and WHERE clause of an update or delete.
     * For example, [id] with "delete from b where id=1" yields "select id from b where " followed
     * by the parsed condition. An empty list selects "*", and other statement types get no from
     * clause.
     */
    public static String getQuerySqlFromUpSql(String sql, List<String> cols) throws Exception {
        StringBuffer result = new StringBuffer("select ");
        for (int i = 0; i < cols.size(); i++) {
            result.append(cols.get(i));
            if (i != cols.size() - 1)
                result.append(",");
        }
        if (result.length() == 7) {
            result.append("*");
        }
        ZStatement st = new ZqlParser(sql).readStatement();
        if (st instanceof ZUpdate) {
            ZUpdate update = (ZUpdate) st;
            result.append(" from ").append(update.getTable());
            if (update.getWhere() != null)
                result.append(" where ").append(update.getWhere());
        }else if (st instanceof ZDelete) {
            ZDelete delete = (ZDelete) st;
            result.append(" from ").append(delete.getTable());
            if (delete.getWhere() != null) {
                result.append(" where ").append(delete.getWhere());
            }
        }
        return result.toString();
    }

    public static boolean isInsert(String sql) {
        try {
            ZStatement st = new ZqlParser(sql).readStatement();
            return st instanceof ZInsert;
        }catch (Exception e) {
        }
        return false;
    }

    public static boolean isInsertWithSelect(String sql) {
        // True only when the parser does not yield a ZInsert, yet the text starts with "insert "
        // and contains "select".
        if (!isInsert(sql) && sql.toLowerCase().trim().startsWith("insert ")
                && sql.toLowerCase().indexOf("select") >= 0)
            return true;
        return false;
    }

    public static boolean isUpdate(String sql) {
        try {
            ZStatement st = new ZqlParser(sql).readStatement();
            return st instanceof ZUpdate;
        }catch (Exception e) {
        }
        return false;
    }

    public static boolean isDelete(String sql) {
        try {
            ZStatement st = new ZqlParser(sql).readStatement();
            return st instanceof ZDelete;
        }catch (Exception e) {
        }
        return false;
    }

    /**
     * Pairs each listed column with its value, in order; each value equal to "?" takes the next
     * parameter. Fewer parameters than placeholders throws IndexOutOfBoundsException.
     */
    public static Row getInsertRow(String sql, List<?> params) throws Exception {
        Row row = new Row();
        ZStatement st = new ZqlParser(sql).readStatement();
        if (!(st instanceof ZInsert))
            throw new RuntimeException("非插入SQL");
        ZInsert in = (ZInsert) st;
        int paramIndex = 0;
        for (int i = 0; i < in.getColumns().size(); i++) {
            Object value = in.getValues().get(i);
            if (value.equals("?"))
                value = params.get(paramIndex++);
            row.setValue((String) in.getColumns().get(i), value);
        }
        return row;
    }

    public static Map<String, Object> getUpdateContent(String sql, List<?> params)
            throws Exception {
        Map<String, Object> result = new HashMap<String, Object>();
        ZStatement st = new ZqlParser(sql).readStatement();
        if (!(st instanceof ZUpdate))
            throw new RuntimeException("非更新SQL");
        ZUpdate up = (ZUpdate) st;
        int paramIndex = 0;
        // The column-update accessors are indexed here from 1 through getColumnUpdateCount(); "?"
        // values consume parameters in order, as in getInsertRow.
        for (int i = 1; i <= up.getColumnUpdateCount(); i++) {
            Object value = up.getColumnUpdate(i);
            if (value.equals("?"))
                value = params.get(paramIndex++);
            result.put(up.getColumnUpdateName(i), value);
        }
        return result;
    }

    /**
     * 获取查询SQL中的别名列表
     * 
     * @param sql
     * @param selectAsName 输出
     * @throws Exception
     */
    public static void getSelectAsName(String sql, Map<String, String> selectAsName,
            MappingCacheQuery queryer) throws Exception {
        // Maps each aliased select item to table.column, turning an alias prefix into the real
        // table name through the query's tables. An unknown prefix is kept as written, and items
        // without an alias are skipped.
        ZStatement st = new ZqlParser(sql).readStatement();
        if (!(st instanceof ZQuery))
            throw new RuntimeException("非查询SQL");
        ZQuery query = (ZQuery) st;
        Vector sel = query.getSelect();
        for (int i = 0; i < sel.size(); i++) {
            ZSelectItem item = (ZSelectItem) sel.get(i);
            if (item.getAlias() != null) {
                if (item.getTable() != null) {
                    String table = item.getTable();
                    for (Table table1 : queryer.getTables()) {
                        if (table.equals(table1.getAsName())) {
                            table = table1.getTableName();
                            break;
                        }
                    }
                    selectAsName.put(item.getAlias(), table + "." + item.getColumn());
                }else {
                    selectAsName.put(item.getAlias(), item.getColumn());
                }
            }
        }
    }

    /**
     * Records only the alias and the bare column, dropping any table prefix.
     */
    public static void getSelectAsName(String sql, Map<String, String> selectAsName,
            MappingTableFind finder) throws Exception {
        ZStatement st = new ZqlParser(sql).readStatement();
        if (!(st instanceof ZQuery))
            throw new RuntimeException("非查询SQL");
        ZQuery query = (ZQuery) st;
        Vector sel = query.getSelect();
        for (int i = 0; i < sel.size(); i++) {
            ZSelectItem item = (ZSelectItem) sel.get(i);
            if (item.getAlias() != null) {
                selectAsName.put(item.getAlias(), item.getColumn());
            }
        }
    }

    public static void main(String[] args) {
        String sql = "update a";
        // Prints "a": the text is lower-cased, "update" is stripped, and the first remaining word
        // is returned.
        System.out.println(getUpdateTable(sql));
    }
}
