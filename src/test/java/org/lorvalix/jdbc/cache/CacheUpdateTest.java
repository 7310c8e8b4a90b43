/*
 * Checks which cached query results each JdbcCacheTemplete update form clears. Before each test,
 * seed inserts two rows in each of two new categories. cacheAndHide then caches list's answer for
 * both categories and renames their rows to hidden directly in H2. After an update, state reads a
 * category again, and hidden names mean that entry was cleared and read from the database. The
 * static base moves by 10 per test, so every test gets ids and categories no earlier test used.
 */
package org.lorvalix.jdbc.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lorvalix.ExampleApp;
import org.lorvalix.commons.jdbc.core.BatchUpdateData;
import org.lorvalix.commons.jdbc.core.PreparedStatementCreator;
import org.lorvalix.commons.jdbc.core.SqlParameter;
import org.lorvalix.jdbc.cache.jdbcTemplete.BatchPreparedStatementCacheCreator;
import org.lorvalix.jdbc.cache.jdbcTemplete.JdbcCacheTemplete;
import org.lorvalix.jdbc.cache.jdbcTemplete.PreparedStatementCacheCreator;
import org.lorvalix.jdbc.cache.manage.JdbcCacheManage;
import org.lorvalix.jdbc.cache.manage.impl.lock.LockManager;
import org.lorvalix.jdbc.cache.object.CacheQueryer;

/**
 * Each update form of JdbcCacheTemplete clears what it makes stale. Two categories are cached, then
 * renamed behind the cache's back; after the change a category read again from the database shows the
 * hidden names, one still answered from the cache does not.
 */
public class CacheUpdateTest {

	/**
	 * Types for "price = ? where id = ?"; subList(0, 1) gives the single INTEGER for "id = ?".
	 */
	private static final List<SqlParameter> PRICE_ID = Arrays.asList(new SqlParameter(Types.INTEGER), new SqlParameter(Types.INTEGER));
	private static JdbcCacheTemplete templete;
	private static CacheQueryer list;
	/**
	 * Static so it survives JUnit creating a new instance per test: the first test uses 2010, rows
	 * 2011 to 2014, categories a2010 and b2010.
	 */
	private static int base = 2000;
	private String a;
	private String b;

	@BeforeClass
	public static void compile() throws Exception {
		templete = ExampleApp.context().getBean("jdbcCacheTemplete", JdbcCacheTemplete.class);
		list = new CacheQueryer(ExampleApp.context().getBean("jdbcCacheManage", JdbcCacheManage.class),
				ExampleApp.context().getBean("dataSource", DataSource.class),
				"select id, name from item where category_id = ? and price >= 0");
		list.declareParameter(new SqlParameter(Types.VARCHAR));
		list.compile();
	}

	/** Two new categories a (rows base+1, base+2) and b (rows base+3, base+4), both cached. */
	@Before
	public void seed() throws Exception {
		base += 10;
		a = "a" + base;
		b = "b" + base;
		ExampleApp.h2("insert into item values (" + (base + 1) + ", 'n', '" + a + "', 1), (" + (base + 2) + ", 'n', '" + a
				+ "', 2), (" + (base + 3) + ", 'n', '" + b + "', 1), (" + (base + 4) + ", 'n', '" + b + "', 2)");
		cacheAndHide();
	}

	private void cacheAndHide() throws Exception {
		// Each read waits for the tasks before it, so each result is stored in memcached before
		// the hidden rename.
		ExampleApp.awaitCacheTasks();
		list.execute(a);
		ExampleApp.awaitCacheTasks();
		list.execute(b);
		ExampleApp.awaitCacheTasks();
		// Renames in H2 only; a category read from the cache still shows the old name n.
		ExampleApp.h2("update item set name = 'hidden' where category_id in ('" + a + "', '" + b + "')");
	}

	/** "fresh" when read from the database (names hidden), "cached" otherwise; followed by the row count. */
	private String state(String category) throws Exception {
		// Lets the clearing from the update before it finish, so the read shows what was cleared.
		ExampleApp.awaitCacheTasks();
		List<?> rows = list.execute(category);
		List<Object> names = new ArrayList<Object>();
		for (Object row : rows) {
			names.add(((Map<?, ?>) row).get("NAME"));
		}
		// After an update to a's row base+1, a reads hidden, hidden and gives fresh 2, while b's
		// cached answer gives cached 2.
		return (names.contains("hidden") ? "fresh " : "cached ") + rows.size();
	}

	private PreparedStatementCreator creator(String sql, List<SqlParameter> types, Object... params) {
		return new PreparedStatementCacheCreator(sql, types, Arrays.asList(params));
	}

	@Test
	public void updateInsertDeleteClearTheirRowsAndBucketsOnly() throws Exception {
		// Touches one row of a, so only a is read fresh.
		templete.update(creator("update item set price = ? where id = ?", PRICE_ID, 5, base + 1));
		assertEquals("fresh 2", state(a));
		assertEquals("cached 2", state(b));

		cacheAndHide();
		// base+2 is deleted, leaving a with one row.
		templete.update(creator("delete from item where id = ?", PRICE_ID.subList(0, 1), base + 2));
		assertEquals("fresh 1", state(a));
		assertEquals("cached 2", state(b));

		cacheAndHide();
		// Adds base+5 to a, which now holds base+1 and base+5.
		templete.update(creator("insert into item (id, name, category_id, price) values (?, ?, ?, ?)", Arrays.asList(
				new SqlParameter(Types.INTEGER), new SqlParameter(Types.VARCHAR), new SqlParameter(Types.VARCHAR),
				new SqlParameter(Types.INTEGER)), base + 5, "hidden", a, 1));
		assertEquals("fresh 2", state(a));
		assertEquals("cached 2", state(b));

		cacheAndHide();
		// Copies base+1 into a and base+3 into b as base+101 and base+103, so both are cleared and
		// each has three rows.
		templete.update(creator("insert into item (select id + 100 as id, name, category_id, price from item where id in (?, ?))",
				PRICE_ID, base + 1, base + 3));
		assertEquals("fresh 3", state(a));
		assertEquals("fresh 3", state(b));
	}

	@Test
	public void creatorArray() throws Exception {
		// Both creators run in one call: the update clears a, and the delete of base+4 clears b,
		// leaving it one row.
		templete.update(new PreparedStatementCreator[] { creator("update item set price = ? where id = ?", PRICE_ID, 5, base + 1),
				creator("delete from item where id = ?", PRICE_ID.subList(0, 1), base + 4) });
		assertEquals("fresh 2", state(a));
		assertEquals("fresh 1", state(b));
	}

	@Test
	public void batchClearsRowsUpToThreeAndTheWholeTableOverThree() throws Exception {
		// Two batch rows, both in a: only a is cleared.
		templete.update(new BatchPreparedStatementCacheCreator("update item set price = ? where id = ?", PRICE_ID,
				batch(new Object[] { 7, base + 1 }, new Object[] { 8, base + 2 })));
		assertEquals("fresh 2", state(a));
		assertEquals("cached 2", state(b));

		cacheAndHide();
		// Four rows exceed three, so the whole item table is cleared and b is read fresh although
		// none of its rows changed.
		templete.update(new BatchPreparedStatementCacheCreator("update item set price = ? where id = ?", PRICE_ID,
				batch(new Object[] { 7, base + 1 }, new Object[] { 8, base + 2 }, new Object[] { 9, base + 1 },
						new Object[] { 6, base + 2 })));
		assertEquals("fresh 2", state(a));
		assertEquals("fresh 2", state(b));
	}

	@Test
	public void plainSql() throws Exception {
		// Plain SQL with literal values still clears only a.
		templete.update("update item set price = 9 where id = " + (base + 1));
		assertEquals("fresh 2", state(a));
		assertEquals("cached 2", state(b));

		cacheAndHide();
		// Inserts base+6 into b and deletes base+1 from a: a keeps base+2, and b has base+3,
		// base+4 and base+6.
		templete.update(new String[] { "insert into item (id, name, category_id, price) values (" + (base + 6) + ", 'hidden', '" + b + "', 1)",
				"delete from item where id = " + (base + 1) });
		assertEquals("fresh 1", state(a));
		assertEquals("fresh 3", state(b));
	}

	/** The cache thread runs a table's tasks in the order their locks were taken, also after one is released. */
	@Test
	public void lockComesUpInTurn() throws Exception {
		LockManager locks = ExampleApp.context().getBean("lockManager", LockManager.class);
		// The first lock's number is not needed; after one unlock the second is up.
		locks.lock("lockorder");
		long second = locks.lock("lockorder");
		locks.unlock("lockorder");
		assertTrue(locks.isUpTo("lockorder", second));
		// Not up while the second still holds the lock.
		long third = locks.lock("lockorder");
		assertFalse(locks.isUpTo("lockorder", third));
		locks.unlock("lockorder");
		assertTrue(locks.isUpTo("lockorder", third));
		locks.unlock("lockorder");
		// Three locks and three unlocks leave nothing locked.
		assertFalse(locks.islocked("lockorder"));
	}

	/**
	 * Batch rows as arrays of values in PRICE_ID order, price then id; getRowNum is their count.
	 */
	private static BatchUpdateData batch(final Object[]... rows) {
		return new BatchUpdateData() {
			public int getRowNum() {
				return rows.length;
			}

			public Object[] getRow(int i) {
				return rows[i];
			}
		};
	}
}
