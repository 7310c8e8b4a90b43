/*
 * Runs the cached query objects against the example application's H2 database and memcached, one
 * test per query kind. The @BeforeClass method compiles two shared CacheQueryer objects and seeds
 * rows whose categories and ids each belong to one test, so no test's cached answer holds another
 * test's rows. Each test reads, waits for the cache tasks so the fill has finished, and changes a
 * row with ExampleApp.h2 to show the next read comes from the cache. It then changes the row
 * through change and expects the new value.
 */
package org.lorvalix.jdbc.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lorvalix.ExampleApp;
import org.lorvalix.commons.exception.BaseRuntimeException;
import org.lorvalix.commons.jdbc.core.SqlParameter;
import org.lorvalix.jdbc.cache.jdbcTemplete.JdbcCacheTemplete;
import org.lorvalix.jdbc.cache.jdbcTemplete.PreparedStatementCacheCreator;
import org.lorvalix.jdbc.cache.manage.JdbcCacheManage;
import org.lorvalix.jdbc.cache.object.CacheFinder;
import org.lorvalix.jdbc.cache.object.CacheQueryer;
import org.lorvalix.jdbc.cache.object.CacheResultQueryer;
import org.lorvalix.jdbc.cache.object.MappingCacheQuery;
import org.lorvalix.jdbc.cache.object.MappingTableFind;
import org.lorvalix.util.Page;
import org.lorvalix.util.RowSelection;

/**
 * The cached queryer, result queryer and finder, each in three steps: the first call reads the database
 * and fills memcached; the same call again is answered from memcached (a change made behind the cache's
 * back is not seen); after a change through JdbcCacheTemplete the next call returns the changed data.
 */
public class CacheQueryTest {

	private static JdbcCacheManage manager;
	private static DataSource dataSource;
	private static JdbcCacheTemplete templete;
	/**
	 * Shared by queryOneTable (category q9) and queryOneTablePaged (category p9); the different
	 * categories keep their cached results apart.
	 */
	private static CacheQueryer list;
	private static CacheQueryer join;

	@BeforeClass
	public static void compile() throws Exception {
		manager = ExampleApp.context().getBean("jdbcCacheManage", JdbcCacheManage.class);
		dataSource = ExampleApp.context().getBean("dataSource", DataSource.class);
		templete = ExampleApp.context().getBean("jdbcCacheTemplete", JdbcCacheTemplete.class);
		list = new CacheQueryer(manager, dataSource, "select id, name, price from item where category_id = ? and price >= ?");
		// Parameters are declared in placeholder order, VARCHAR for category_id then INTEGER for
		// price, and compile is called only after both.
		list.declareParameter(new SqlParameter(Types.VARCHAR));
		list.declareParameter(new SqlParameter(Types.INTEGER));
		list.compile();
		// Reads both item and category, so a change to either table has to clear its cached
		// result; queryTwoTables tests the category side.
		join = new CacheQueryer(manager, dataSource,
				"select a.id, a.name, c.title as cat_title from item a, category c where a.category_id = ? and a.category_id = c.id");
		join.declareParameter(new SqlParameter(Types.VARCHAR));
		join.compile();
		// The category row j9 is what join pairs its items with to give CAT_TITLE.
		ExampleApp.h2("insert into category values ('j9', 'Join')");
		// Columns are id, name, category_id, price. q9 serves queryOneTable and
		// ownRowMappingReadsTheCachedRows, p9 the paged test, j9 the join, 931 findByKey and r10
		// resultQuery.
		ExampleApp.h2("insert into item values (901, 'a', 'q9', 1), (902, 'b', 'q9', 2), (903, 'c', 'q9', 3), "
				+ "(911, 'a', 'p9', 1), (912, 'b', 'p9', 2), (913, 'c', 'p9', 3), (921, 'j', 'j9', 1), (922, 'k', 'j9', 2), "
				+ "(931, 'f', 'f11', 1), (941, 'r', 'r10', 1), (942, 's', 'r10', 2)");
	}

	@Before
	public void awaitCacheTasks() throws Exception {
		// a table locked by an earlier call's cache task is read from the database and not cached
		ExampleApp.awaitCacheTasks();
	}

	/**
	 * Makes a change the cache is told of. Each value's SQL type is chosen from its class, Integer
	 * as INTEGER and anything else as VARCHAR, so change(sql, "y", 911) declares VARCHAR then
	 * INTEGER.
	 */
	static void change(String sql, Object... params) throws Exception {
		SqlParameter[] types = new SqlParameter[params.length];
		for (int i = 0; i < params.length; i++) {
			types[i] = new SqlParameter(params[i] instanceof Integer ? Types.INTEGER : Types.VARCHAR);
		}
		// Going through the template rather than ExampleApp.h2 is what lets the cache clear the
		// entries the statement touches.
		templete.update(new PreparedStatementCacheCreator(sql, Arrays.asList(types), Arrays.asList(params)));
		// Waits for that clearing so the caller's next read sees the database.
		ExampleApp.awaitCacheTasks();
	}

	/**
	 * Finds the row whose ID equals id and returns one of its columns, or null when no row
	 * matches. The int is boxed to Integer, so a match needs ID read back as an Integer, and every
	 * row must have an ID entry.
	 */
	static Object value(List<?> rows, int id, String column) {
		for (Object row : rows) {
			if (((Map<?, ?>) row).get("ID").equals(id)) {
				return ((Map<?, ?>) row).get(column);
			}
		}
		return null;
	}

	@Test
	public void queryOneTable() throws Exception {
		// Only 903 (price 3) has a price of at least 3, so the PRICE answered is 3.
		assertEquals(3, list.getObject(new Object[] { "q9", 3 }, "PRICE"));
		// No q9 row costs 9 or more, so the empty result answers null.
		assertNull(list.getObject(new Object[] { "q9", 9 }, "PRICE"));
		// Lets the cache fill from these reads finish, so the next identical read is answered from
		// memcached.
		ExampleApp.awaitCacheTasks();
		assertEquals(1, value(list.execute("q9", 0), 901, "PRICE"));
		ExampleApp.awaitCacheTasks();
		// Bypasses the cache; the read after it still shows price 1.
		ExampleApp.h2("update item set price = 50 where id = 901");
		assertEquals(1, value(list.execute("q9", 0), 901, "PRICE"));
		// Through the template the cached q9 result is cleared, so the read below goes to the
		// database and gets 60.
		change("update item set price = ? where id = ?", 60, 901);
		assertEquals(60, value(list.execute("q9", 0), 901, "PRICE"));
	}

	@Test
	public void ownRowMappingReadsTheCachedRows() throws Exception {
		// Reads by label and by position (column 2 is name), so both must work on rows answered
		// from the cache.
		MappingCacheQuery names = new MappingCacheQuery(manager, dataSource, "select id, name from item where category_id = ? and id > 0") {
			protected Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				return rs.getInt("ID") + ":" + rs.getString(2);
			}
		};
		names.declareParameter(new SqlParameter(Types.VARCHAR));
		names.compile();
		// Compared as sets because the SQL has no order by.
		Set<Object> expected = new HashSet<Object>(Arrays.asList("901:a", "902:b", "903:c"));
		assertEquals(expected, new HashSet<Object>(names.execute("q9")));
		ExampleApp.awaitCacheTasks();
		// The second run, after the fill, is answered from memcached and must map to the same
		// strings.
		assertEquals(expected, new HashSet<Object>(names.execute("q9")));
	}

	@Test
	public void queryOneTablePaged() throws Exception {
		// RowSelection(0, 2) asks for two rows; the page counts all three p9 rows but carries two.
		Page page = list.executePage(new RowSelection(0, 2), "p9", 0);
		assertEquals(3, page.getCount());
		assertEquals(2, page.getDatas().size());
		ExampleApp.awaitCacheTasks();
		// Hidden change to 911; the cached page, count included, stays as it was.
		ExampleApp.h2("update item set name = 'z' where id = 911");
		page = list.executePage(new RowSelection(0, 2), "p9", 0);
		assertEquals("a", value(page.getDatas(), 911, "NAME"));
		assertEquals(3, page.getCount());
		// After the template update the page is read again from the database and shows y.
		change("update item set name = ? where id = ?", "y", 911);
		assertEquals("y", value(list.executePage(new RowSelection(0, 2), "p9", 0).getDatas(), 911, "NAME"));
	}

	@Test
	public void queryTwoTables() throws Exception {
		// Index 1 is the second j9 item; every row carries the joined category title.
		assertEquals("Join", ((Map<?, ?>) join.execute("j9").get(1)).get("CAT_TITLE"));
		ExampleApp.awaitCacheTasks();
		ExampleApp.h2("update category set title = 'Hidden' where id = 'j9'");
		assertEquals("Join", ((Map<?, ?>) join.execute("j9").get(1)).get("CAT_TITLE"));
		// The statement names only category and still clears join's cached result, because the
		// query reads that table.
		change("update category set title = ? where id = ?", "Joined", "j9");
		assertEquals("Joined", ((Map<?, ?>) join.execute("j9").get(1)).get("CAT_TITLE"));
		// a column named in upper case
		CacheQueryer upper = new CacheQueryer(manager, dataSource,
				"select a.id, c.TITLE as cat_title from item a, category c where a.category_id = ? and a.category_id = c.id");
		upper.declareParameter(new SqlParameter(Types.VARCHAR));
		upper.compile();
		// The alias keeps the key CAT_TITLE; the value is the one written by the change above.
		assertEquals("Joined", ((Map<?, ?>) upper.execute("j9").get(1)).get("CAT_TITLE"));
	}

	@Test
	public void resultQuery() throws Exception {
		CacheResultQueryer result = new CacheResultQueryer(manager, dataSource, "select id, name from item where category_id = ?");
		result.declareParameter(new SqlParameter(Types.VARCHAR));
		result.compile();
		// r10 holds 941 and 942.
		assertEquals(2, result.execute("r10").size());
		ExampleApp.awaitCacheTasks();
		// The page count covers both rows although the page asks for one.
		assertEquals(2, result.executePage(new RowSelection(0, 1), "r10").getCount());
		ExampleApp.awaitCacheTasks();
		// Hidden insert: the list and the count below stay at 2 from the cache.
		ExampleApp.h2("insert into item values (943, 't', 'r10', 3)");
		assertEquals(2, result.execute("r10").size());
		assertEquals(2, result.executePage(new RowSelection(0, 1), "r10").getCount());
		// Clears the cached r10 results, so the next reads find both 943 and 944, giving 4.
		change("insert into item (id, name, category_id, price) values (?, ?, ?, ?)", 944, "u", "r10", 4);
		assertEquals(4, result.execute("r10").size());
		assertEquals(4, result.executePage(new RowSelection(0, 1), "r10").getCount());
	}

	@Test
	public void findByKey() throws Exception {
		// Finds item rows by key; the key is passed as the string 931 although ids were inserted
		// as numbers.
		CacheFinder finder = new CacheFinder(manager, dataSource, "select * from item");
		finder.compile();
		assertEquals("f", finder.getObject(new Object[] { "931" }, "NAME"));
		ExampleApp.awaitCacheTasks();
		ExampleApp.h2("update item set name = 'g' where id = 931");
		// findObject answers the same cached row as getObject, still named f after the hidden
		// update.
		assertEquals("f", ((Map<?, ?>) finder.findObject("931")).get("NAME"));
		change("update item set name = ? where id = ?", "h", 931);
		assertEquals("h", finder.getObject(new Object[] { "931" }, "NAME"));
		// No item 930 exists, so the column read answers null.
		assertNull(finder.getObject(new Object[] { "930" }, "NAME"));
		// mapRow reads a column the table lacks, so mapping the found row throws SQLException.
		MappingTableFind wrong = new MappingTableFind(manager, dataSource, "select * from item") {
			protected Object mapRow(ResultSet rs, int rowNum) throws SQLException {
				return rs.getString("NO_SUCH_COLUMN");
			}
		};
		wrong.compile();
		try {
			wrong.findObject("931");
			// Reached only if the mapping failure was answered as no row; the expected path is the
			// BaseRuntimeException caught below.
			fail("a row that cannot be mapped answered as no row");
		} catch (BaseRuntimeException e) {
		}
	}
}
