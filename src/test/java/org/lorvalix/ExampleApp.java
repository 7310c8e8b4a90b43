package org.lorvalix;

import java.sql.Connection;

import javax.servlet.Filter;
import javax.servlet.ServletContextEvent;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.lorvalix.bsp.listener.observe.HttpServletContextListener;
import org.lorvalix.example.ExampleSecurityFilter;
import org.lorvalix.jdbc.cache.manage.impl.lock.LockManager;
import org.lorvalix.rest.RestCmdDispatcherFilter;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;

/**
 * The example webapp (example/src/main/webapp) started once per test JVM through its real listener,
 * with its filters, as web.xml joins them.
 */
public class ExampleApp {

	/**
	 * The path is relative, so tests must run from the project root.
	 */
	public static final MockServletContext SERVLET_CONTEXT = new MockServletContext("example/src/main/webapp",
			new FileSystemResourceLoader());

	private static WebApplicationContext context;
	private static Filter security;
	private static Filter rest;

	public static synchronized WebApplicationContext context() throws Exception {
		if (context == null) {
			// Must be set before the listener runs, since the listener reads it to load the
			// context.
			SERVLET_CONTEXT.addInitParameter("contextConfigLocation", "/WEB-INF/applicationContext.xml");
			new HttpServletContextListener().contextInitialized(new ServletContextEvent(SERVLET_CONTEXT));
			context = (WebApplicationContext) SERVLET_CONTEXT
					.getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
			security = new ExampleSecurityFilter();
			MockFilterConfig config = new MockFilterConfig(SERVLET_CONTEXT);
			// Requests under this prefix pass the security filter without a session, as the login
			// page test shows.
			config.addInitParameter("portalUrl", "demo/login");
			security.init(config);
			rest = new RestCmdDispatcherFilter();
			rest.init(new MockFilterConfig(SERVLET_CONTEXT));
			// Waits for the cache to finish starting so the first test sees it running.
			awaitInitialized();
		}
		return context;
	}

	/** Waits for the cache's start-up tasks (InitializeThread) to finish. */
	public static void awaitInitialized() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("InitializeThread")) {
				// Each wait is bounded at 20 s. When no such thread exists, the loop does nothing.
				thread.join(20000);
			}
		}
	}

	/** Waits until the cache tasks queued for the example's tables have run (their table locks are released). */
	public static void awaitCacheTasks() throws Exception {
		LockManager lockManager = context().getBean("lockManager", LockManager.class);
		// Polls at most 500 × 20 ms = 10 s, then returns even if a table is still locked.
		for (int i = 0; i < 500 && (lockManager.islocked("item") || lockManager.islocked("category")); i++) {
			Thread.sleep(20);
		}
	}

	/** Plain JDBC on the H2 database, behind the cache's back. */
	public static void h2(String sql) throws Exception {
		// Writes here bypass the cache, so cached rows can differ from the database afterwards.
		Connection conn = context().getBean("h2DataSource", DataSource.class).getConnection();
		try {
			conn.createStatement().executeUpdate(sql);
		} finally {
			conn.close();
		}
	}

	/** A request through the example's filters; a request that passes them ends in a servlet answering "passed". */
	public static MockHttpServletResponse request(String method, String path, MockHttpSession session) throws Exception {
		context();
		MockHttpServletRequest request = new MockHttpServletRequest(SERVLET_CONTEXT, method, path);
		// Set to the full path because the filters match on the servlet path.
		request.setServletPath(path);
		request.setSession(session);
		MockHttpServletResponse response = new MockHttpServletResponse();
		new MockFilterChain(new HttpServlet() {
			private static final long serialVersionUID = 1L;

			protected void service(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
				resp.getWriter().print("passed");
			}
		}, security, rest).doFilter(request, response);
		return response;
	}

	/** A session logged in through the example's login command. */
	public static MockHttpSession login(String userId, String userType) throws Exception {
		MockHttpSession session = new MockHttpSession(SERVLET_CONTEXT);
		// The response is discarded; the session now carries the login attribute.
		request("GET", "/demo/login/login/" + userId + "/" + userType, session);
		return session;
	}
}
