/*
 * Runs start-up tasks one at a time on an InitializeThread and checks their effect on memcached.
 * The table task preloads item rows under keys such as item__2. An entry in the initialize-lock
 * cache stops the same task from running twice until that entry is deleted, and the clear task
 * then empties the row cache.
 */
package org.lorvalix.jdbc.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.Test;
import org.lorvalix.ExampleApp;
import org.lorvalix.jdbc.cache.manage.JdbcCacheManage;
import org.lorvalix.jdbc.cache.manage.impl.initialize.task.ClearCacheTask;
import org.lorvalix.jdbc.cache.manage.impl.initialize.task.InitializeTableCacheTask;
import org.lorvalix.jdbc.cache.manage.impl.initialize.task.InitializeTask;
import org.lorvalix.jdbc.cache.manage.impl.initialize.thread.InitializeThread;
import org.lorvalix.jdbc.cache.manage.impl.lock.LockManager;
import org.lorvalix.jdbc.cache.object.CacheFinder;
import org.lorvalix.memcache.MemcachedClient;

/** The start-up tasks, run by an InitializeThread as the cache manager runs them. */
public class InitializeTaskTest {

	private static <T> T bean(String name, Class<T> type) throws Exception {
		return ExampleApp.context().getBean(name, type);
	}

	/**
	 * Joins the thread so the task has ended, then waits for the cache tasks it queued.
	 */
	private static void run(InitializeTask task) throws Exception {
		InitializeThread thread = new InitializeThread(Collections.singletonList(task), bean("jdbcCacheManage",
				JdbcCacheManage.class), bean("lockManager", LockManager.class));
		thread.start();
		thread.join();
		ExampleApp.awaitCacheTasks();
	}

	@Test
	public void tableTaskPreloadsRowsOnceThenClearTaskEmptiesTheCaches() throws Exception {
		MemcachedClient rows = bean("tableCacheClient", MemcachedClient.class);
		MemcachedClient initializeLock = bean("initializeLockClient", MemcachedClient.class);
		InitializeTableCacheTask task = new InitializeTableCacheTask();
		task.setDataSource(bean("dataSource", DataSource.class));
		task.setTable("item");
		run(task);

		// the initialize lock keeps a second run from repeating the task
		rows.delete("item__2");
		run(task);
		// The lock entry was left by the first run, so the deleted row is not loaded again.
		assertNull(rows.get("item__2"));

		// Deleting the table's lock entry lets the next run preload the rows again.
		initializeLock.delete("ITEM_TABLE_CACHE");
		run(task);
		assertNotNull(rows.get("item__2"));
		ExampleApp.h2("update item set name = 'hidden' where id = 2");
		CacheFinder finder = new CacheFinder(bean("jdbcCacheManage", JdbcCacheManage.class), bean("dataSource", DataSource.class),
				"select * from item");
		finder.compile();
		// The finder answers the preloaded name, not the hidden one in H2.
		assertEquals("paper", ((Map<?, ?>) finder.findObject("2")).get("NAME"));
		// Restores the name so later tests see the seeded value.
		ExampleApp.h2("update item set name = 'paper' where id = 2");

		// The clear task is kept from repeating by its own lock entry, which is removed first.
		initializeLock.delete("CLEAR_CACHE");
		run(new ClearCacheTask());
		assertNull(rows.get("item__2"));
	}
}
