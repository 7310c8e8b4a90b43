/*
 * Sends requests through ExampleApp.request, which runs the example's filter chain, with sessions
 * logged in once as an ordinary user and as an admin. Paths name a command bean, a method and its
 * arguments, so /demo/login/login/u7/2000 calls login with u7 and 2000. Answers are XML carrying a
 * code attribute. Two tests build their own filter or context: one allows no threads, and one uses
 * a Spring context without the cache manager and restores the application context afterwards. The
 * cache command test ends with the manager started again for later tests.
 */
package org.lorvalix.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.lorvalix.ExampleApp;
import org.lorvalix.jdbc.cache.cmd.CacheCmd;
import org.lorvalix.jdbc.cache.manage.JdbcCacheManage;
import org.lorvalix.jdbc.cache.util.GetJdbcCacheManager;
import org.lorvalix.memcache.MemcachedClient;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.GenericWebApplicationContext;

/** The REST dispatcher, a query command and the cache commands through the example's filters. */
public class RestTest {

	private static MockHttpSession user;
	private static MockHttpSession admin;

	@BeforeClass
	public static void login() throws Exception {
		user = ExampleApp.login("u1", "1000");
		admin = ExampleApp.login("root", "9000");
	}

	private static String get(String path, MockHttpSession session) throws Exception {
		return ExampleApp.request("GET", path, session).getContentAsString();
	}

	@Test
	public void dispatchesToTheCommandMethodWithArgs() throws Exception {
		// A fresh session, so the login stores its own session attribute.
		MockHttpSession session = new MockHttpSession(ExampleApp.SERVLET_CONTEXT);
		assertTrue(get("/demo/login/login/u7/2000", session).contains("code=\"0000\""));
		assertEquals("u7", ((org.lorvalix.bsp.bean.Session) session.getAttribute("session")).getUserId());
		assertEquals("2000", ((org.lorvalix.bsp.bean.Session) session.getAttribute("session")).getUserType());
	}

	@Test
	public void otherThrowableAnswers9999WithoutItsDetails() throws Exception {
		// login called with one argument has no matching method; the answer is code 9999 and does
		// not show the exception's name.
		String answer = get("/demo/login/login/u1", user);
		assertTrue(answer, answer.contains("code=\"9999\"") && !answer.contains("NoSuchMethodException"));
	}

	@Test
	public void notACommandGoesOnAndOnlyGetPostAreServed() throws Exception {
		// An unknown bean and a .html path go on down the chain, shown by the body passed.
		assertEquals("passed", get("/demo/nobean/x", user));
		assertEquals("passed", get("/demo/login/page.html", user));
		// Only GET and POST are served; PUT gets status 405.
		assertEquals(405, ExampleApp.request("PUT", "/demo/login/login/u1/1000", user).getStatus());
	}

	@Test
	public void overMaxThreadsAnswers0009() throws Exception {
		MockServletContext servletContext = new MockServletContext();
		// With a limit of 0, any request is over it.
		servletContext.addInitParameter("maxThreads", "0");
		RestCmdDispatcherFilter filter = new RestCmdDispatcherFilter();
		filter.init(new MockFilterConfig(servletContext));
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/demo/login/login/u1/1000");
		// The path is given as the servlet path too, as a container sets it.
		request.setServletPath("/demo/login/login/u1/1000");
		MockHttpServletResponse response = new MockHttpServletResponse();
		filter.doFilter(request, response, new MockFilterChain());
		assertTrue(response.getContentAsString().contains("code=\"0009\""));
	}

	@Test
	public void queryCommandReadsAndChangesTheTable() throws Exception {
		String answer = get("/demo/item/list/food/0", user);
		assertTrue(answer, answer.contains("NAME=\"apple\"") && answer.contains("NAME=\"bread\""));
		assertTrue(get("/demo/item/count/food", user).contains("CNT=\"2\""));
		// Sets item 4's price to 6; the answer reports one row changed.
		assertTrue(get("/demo/item/price/4/6", user).contains("修改了1行"));
		// Waits for the cache clearing the update queued, so get/4 reads price 6.
		ExampleApp.awaitCacheTasks();
		assertTrue(get("/demo/item/get/4", user).contains("PRICE=\"6\""));
		// Id 99 answers code 0002.
		assertTrue(get("/demo/item/get/99", user).contains("code=\"0002\""));
	}

	@Test
	public void cacheCommandsActOnTheManager() throws Exception {
		JdbcCacheManage manager = ExampleApp.context().getBean("jdbcCacheManage", JdbcCacheManage.class);
		MemcachedClient rows = ExampleApp.context().getBean("tableCacheClient", MemcachedClient.class);
		assertTrue(get("/admin/sys/cache/isRunning", admin).contains("正在运行"));

		// Clears the item table's cached rows, which only shows once the cache tasks have run.
		assertTrue(get("/admin/sys/cache/flushtable/item", admin).contains("code=\"0000\""));
		ExampleApp.awaitCacheTasks();
		assertNull(rows.get("item__1"));

		assertTrue(get("/admin/sys/cache/restart", admin).contains("code=\"0000\""));
		// Once initialization ends, the rows are preloaded again.
		ExampleApp.awaitInitialized();
		assertTrue(manager.isRunning());
		assertNotNull("preloaded again", rows.get("item__1"));

		assertTrue(get("/admin/sys/cache/flush", admin).contains("code=\"0000\""));
		// flush empties the cache at once, with no wait.
		assertNull(rows.get("item__1"));

		assertTrue(get("/admin/sys/cache/stop", admin).contains("code=\"0000\""));
		assertFalse(manager.isRunning());
		// The isRunning answer now carries the stopped message instead of the running one.
		assertTrue(get("/admin/sys/cache/isRunning", admin).contains("已经停止"));
		// Started again so later tests have a running manager.
		assertTrue(get("/admin/sys/cache/start", admin).contains("code=\"0000\""));
		ExampleApp.awaitInitialized();
		assertTrue(manager.isRunning());
	}

	@Test
	public void noManagerBeanAnswers0001() throws Exception {
		WebApplicationContext real = ExampleApp.context();
		GenericWebApplicationContext withoutManager = new GenericWebApplicationContext();
		// Holds only a prototype cache command bean and no jdbcCacheManage.
		withoutManager.registerBean("cache", CacheCmd.class, bd -> bd.setScope("prototype"));
		withoutManager.refresh();
		// Clears the manager held in GetJdbcCacheManager's static field, so the command has only
		// the bare context to find one in.
		ReflectionTestUtils.setField(GetJdbcCacheManager.class, "jdbcCacheManage", null);
		// Points ContextLoader at the bare context; the finally block puts the real one back.
		ReflectionTestUtils.setField(ContextLoader.class, "currentContext", withoutManager);
		try {
			String answer = get("/admin/sys/cache/start", admin);
			assertTrue(answer, answer.contains("code=\"0001\""));
		} finally {
			ReflectionTestUtils.setField(ContextLoader.class, "currentContext", real);
		}
	}
}
