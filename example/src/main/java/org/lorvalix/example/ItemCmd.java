/*
 * Serves item commands over the item table through the JDBC cache: list by category and minimum
 * price, count by category, fetch by id, and set a price. Each read command first calls compile,
 * which builds three cache query objects once per JVM under a class lock, using the injected cache
 * manager and data source. Their results are written as XML through ResponseTool. The price
 * command skips compile, updates through JdbcCacheTemplete and reports the affected row count.
 */
package org.lorvalix.example;

import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.lorvalix.commons.jdbc.core.SqlParameter;
import org.lorvalix.jdbc.cache.jdbcTemplete.JdbcCacheTemplete;
import org.lorvalix.jdbc.cache.jdbcTemplete.PreparedStatementCacheCreator;
import org.lorvalix.jdbc.cache.manage.JdbcCacheManage;
import org.lorvalix.jdbc.cache.object.CacheFinder;
import org.lorvalix.jdbc.cache.object.CacheQueryer;
import org.lorvalix.jdbc.cache.object.CacheResultQueryer;
import org.lorvalix.rest.RestQueryCmdWithInit;
import org.lorvalix.util.ResponseTool;

/**
 * 商品：/demo/item/list/{category}/{minPrice}、/demo/item/count/{category}、
 * /demo/item/get/{id}、/demo/item/price/{id}/{price}
 */
public class ItemCmd extends RestQueryCmdWithInit {

	private static final long serialVersionUID = 1L;

	// 查询对象只编译一次，在缓存启动后编译，编译时向缓存登记表结构
	private static CacheQueryer listQuery;
	/**
	 * Static, so all instances share the objects built by whichever instance compiles first, using
	 * that instance's cacheManage and dataSource.
	 */
	private static CacheResultQueryer countQuery;
	private static CacheFinder finder;

	private JdbcCacheManage cacheManage;
	private DataSource dataSource;
	private JdbcCacheTemplete jdbcCacheTemplete;

	public void setCacheManage(JdbcCacheManage cacheManage) {
		this.cacheManage = cacheManage;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public void setJdbcCacheTemplete(JdbcCacheTemplete jdbcCacheTemplete) {
		this.jdbcCacheTemplete = jdbcCacheTemplete;
	}

	public void list(String category, String minPrice) throws Exception {
		compile();
		// minPrice arrives from the path as text, so a non-numeric value makes Integer.valueOf
		// throw NumberFormatException before any query runs.
		List<?> items = listQuery.execute(category, Integer.valueOf(minPrice));
		ResponseTool.writeXml("0000", "成功", "item", items, getResponse());
	}

	public void count(String category) throws Exception {
		compile();
		ResponseTool.writeXml("0000", "成功", "count", countQuery.execute(category), getResponse());
	}

	public void get(String id) throws Exception {
		compile();
		// A null result means no item with this id was found, answered with code 0002.
		Object item = finder.findObject(id);
		if (item == null) {
			ResponseTool.writeXml("0002", "没有商品" + id, null, getResponse());
		} else {
			ResponseTool.writeXml("0000", "成功", "item", Collections.singletonList(item), getResponse());
		}
	}

	public void price(String id, String price) throws Exception {
		// Values stay in placeholder order, price then id, and each is declared INTEGER even
		// though it is passed as a path string.
		int rows = jdbcCacheTemplete.update(new PreparedStatementCacheCreator("update item set price = ? where id = ?",
				Arrays.asList(new SqlParameter(Types.INTEGER), new SqlParameter(Types.INTEGER)), Arrays.asList(price, id)));
		ResponseTool.writeXml("0000", "修改了" + rows + "行", null, getResponse());
	}

	private void compile() {
		synchronized (ItemCmd.class) {
			// finder is assigned last, so a null finder means setup never finished; if any compile
			// step throws, the next call rebuilds all three.
			if (finder == null) {
				listQuery = new CacheQueryer(cacheManage, dataSource,
						"select id, name, price from item where category_id = ? and price >= ?");
				listQuery.declareParameter(new SqlParameter(Types.VARCHAR));
				listQuery.declareParameter(new SqlParameter(Types.INTEGER));
				listQuery.compile();
				countQuery = new CacheResultQueryer(cacheManage, dataSource,
						"select count(*) as cnt from item where category_id = ?");
				countQuery.declareParameter(new SqlParameter(Types.VARCHAR));
				countQuery.compile();
				finder = new CacheFinder(cacheManage, dataSource, "select * from item");
				finder.compile();
			}
		}
	}
}
