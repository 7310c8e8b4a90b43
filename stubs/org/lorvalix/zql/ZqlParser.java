/* Stand-in for the maker's org.lorvalix.zql library, written from this project's calls; the parsing is handed on to JSqlParser. */
package org.lorvalix.zql;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.Values;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;

/**
 * 读取一条SQL：select为ZQuery，insert ... values为ZInsert，update为ZUpdate，delete为ZDelete，其它抛出异常
 */
public class ZqlParser {

	private String sql;

	public ZqlParser(String sql) {
		this.sql = sql;
	}

	public ZStatement readStatement() throws JSQLParserException {
		Statement st = CCJSqlParserUtil.parse(sql);
		if (st instanceof PlainSelect) {
			PlainSelect select = (PlainSelect) st;
			ZQuery query = new ZQuery(toZExp(select.getWhere()));
			for (SelectItem<?> item : select.getSelectItems()) {
				Expression exp = item.getExpression();
				String alias = item.getAlias() == null ? null : item.getAlias().getName();
				if (exp instanceof Column && ((Column) exp).getTable() != null) {
					Column col = (Column) exp;
					query.getSelect().add(new ZSelectItem(col.getTable().getName(), col.getColumnName(), alias));
				} else {
					query.getSelect().add(new ZSelectItem(null, exp.toString(), alias));
				}
			}
			addFromItem(query, select.getFromItem());
			if (select.getJoins() != null) {
				for (Join join : select.getJoins()) {
					addFromItem(query, join.getRightItem());
				}
			}
			return query;
		}
		if (st instanceof Insert && ((Insert) st).getSelect() instanceof Values) {
			Insert insert = (Insert) st;
			ZInsert result = new ZInsert();
			for (Column col : insert.getColumns()) {
				result.getColumns().add(col.getColumnName());
			}
			for (Object value : insert.getValues().getExpressions()) {
				result.getValues().add(valueText((Expression) value));
			}
			return result;
		}
		if (st instanceof Update) {
			Update update = (Update) st;
			ZUpdate result = new ZUpdate(update.getTable().getName(), toZExp(update.getWhere()));
			for (UpdateSet set : update.getUpdateSets()) {
				for (int i = 0; i < set.getColumns().size(); i++) {
					result.addColumnUpdate(set.getColumn(i).getColumnName(), valueText(set.getValue(i)));
				}
			}
			return result;
		}
		if (st instanceof Delete) {
			Delete delete = (Delete) st;
			return new ZDelete(delete.getTable().getName(), toZExp(delete.getWhere()));
		}
		throw new JSQLParserException("不支持的SQL: " + sql);
	}

	private static void addFromItem(ZQuery query, FromItem item) throws JSQLParserException {
		if (!(item instanceof Table)) {
			throw new JSQLParserException("不支持的from: " + item);
		}
		Table table = (Table) item;
		query.getFrom().add(new ZFromItem(table.getName(), table.getAlias() == null ? null : table.getAlias().getName()));
	}

	// 值的SQL文本，字符串常量取其内容
	private static String valueText(Expression value) {
		return value instanceof StringValue ? ((StringValue) value).getValue() : value.toString();
	}

	private static ZExp toZExp(Expression where) {
		return where == null ? null : new ZExpression(where);
	}
}
