/*
 * Exercises the permit and role checks, policy file loading, URL module splitting, the example
 * security filter and the startup listener against the example webapp. A shared ExampleApp context
 * is started once before the tests, so all of them use the example's WEB-INF files and one running
 * cache.
 */
package org.lorvalix.bsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lorvalix.ExampleApp;
import org.lorvalix.bsp.base.file.AbstractFileSupport;
import org.lorvalix.bsp.base.urlformat.UrlFormatUtil;
import org.lorvalix.bsp.listener.observe.ApplicationStatus;
import org.lorvalix.bsp.permit.pdp.HasPermissionUtil;
import org.lorvalix.bsp.permit.pdp.PermitFileSupport;
import org.lorvalix.bsp.permit.pdp.RoleFileSupport;
import org.lorvalix.jdbc.cache.manage.JdbcCacheManage;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.support.GenericWebApplicationContext;

/** Permit and role checks, file loading, modules, the security filter and the listener on the example's WEB-INF/permit.xml, role.xml and modules.xml. */
public class SecurityTest {

	@BeforeClass
	public static void start() throws Exception {
		// Builds the shared context on the first call; later calls return the same context.
		ExampleApp.context();
	}

	@Test
	public void permitPolicyLockedAndUnlocked() throws Exception {
		// admin is locked to 9000
		assertTrue(HasPermissionUtil.hasPermission("9000", "/admin/sys/cache/isRunning"));
		// The path without a leading slash names the same locked resource, and a type other than
		// 9000 is refused.
		assertFalse(HasPermissionUtil.hasPermission("1000", "admin/sys/cache/isRunning"));
		// demo/item/price is unlocked with 2000 listed: 2000 is refused, others pass
		assertFalse(HasPermissionUtil.hasPermission("2000", "demo/item/price/1/5"));
		assertTrue(HasPermissionUtil.hasPermission("1000", "demo/item/price/1/5"));
		// An empty path is allowed for this type.
		assertTrue(HasPermissionUtil.hasPermission("1000", ""));
		// after destroy the policy is read again at the next check
		ExampleApp.context().getBean("permitFileSupport", PermitFileSupport.class).destroy();
		// Type 1000 stays refused, so the policy read again gives the same answer as the first
		// read.
		assertFalse(HasPermissionUtil.hasPermission("1000", "admin/sys/cache/isRunning"));
	}

	@Test
	public void roleDenyBeatsPermitAndEmptyPermitListAllows() {
		// Type 2000 may list items but is refused counting and tokens, while type 1000 may take a
		// token.
		assertTrue(HasPermissionUtil.hasPermission("2000", "demo/item/list/office/0"));
		assertFalse(HasPermissionUtil.hasPermission("2000", "demo/item/count/office"));
		assertFalse(HasPermissionUtil.hasPermission("2000", "getToken"));
		assertTrue(HasPermissionUtil.hasPermission("1000", "getToken"));
		// no role file entry for the type
		assertTrue(HasPermissionUtil.hasPermission("3000", "demo/item/list"));
	}

	@Test
	public void filesFoundInADirectoryByIncludesAndExcludes() throws Exception {
		// An excluded file is left out even when includes names it: with permit.xml excluded the
		// role file still refuses, and with role.xml excluded no rule applies.
		assertFalse(roles("role.xml;permit.xml", "permit.xml").isPermit("2000", "getToken"));
		assertTrue(roles("role.xml", "role.xml").isPermit("2000", "getToken"));
	}

	@Test
	public void aFailedLoadIsLogged() throws Exception {
		StringWriter out = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), out);
		Logger.getLogger(AbstractFileSupport.class).addAppender(appender);
		// Built by hand rather than taken from the context, so the failed load touches no shared
		// bean.
		RoleFileSupport roles = new RoleFileSupport();
		// a webapp not unpacked: its folder has no real path
		roles.setApplicationContext(new GenericWebApplicationContext(new MockServletContext("http://example/app", new DefaultResourceLoader())));
		roles.setDir("/WEB-INF");
		// The load must log the failure rather than throw, or the test would end here.
		roles.afterPropertiesSet();
		// Removed before asserting, so the appender never outlives this test.
		Logger.getLogger(AbstractFileSupport.class).removeAppender(appender);
		// SimpleLayout starts each entry with its level, so an error entry begins with ERROR.
		assertTrue(out.toString(), out.toString().startsWith("ERROR"));
	}

	private static RoleFileSupport roles(String includes, String excludes) throws Exception {
		RoleFileSupport roles = new RoleFileSupport();
		// Reads from the example's webapp folder, filtered by the given name lists.
		roles.setApplicationContext(new GenericWebApplicationContext(ExampleApp.SERVLET_CONTEXT));
		roles.setDir("/WEB-INF");
		roles.setIncludes(includes);
		roles.setExcludes(excludes);
		roles.afterPropertiesSet();
		return roles;
	}

	@Test
	public void moduleIsLongestConfiguredPrefixElseFirstSegment() {
		// admin/sys is a configured longer prefix, so it wins over the first segment; demo and
		// other fall back to the first segment, and an empty path gives two empty parts.
		assertArrayEquals(new String[] { "admin/sys", "cache/isRunning" }, UrlFormatUtil.formatUrl("/admin/sys/cache/isRunning"));
		assertArrayEquals(new String[] { "demo", "item/get/1" }, UrlFormatUtil.formatUrl("demo/item/get/1"));
		assertArrayEquals(new String[] { "other", "a/b" }, UrlFormatUtil.formatUrl("/other/a/b"));
		assertArrayEquals(new String[] { "", "" }, UrlFormatUtil.formatUrl(""));
	}

	@Test
	public void filterPassesPortalRefusesWithoutSessionOrPermission() throws Exception {
		MockHttpSession anonymous = new MockHttpSession(ExampleApp.SERVLET_CONTEXT);
		MockHttpServletResponse response = ExampleApp.request("GET", "/demo/item/get/1", anonymous);
		// An anonymous request for a command is refused with the no-session code 2011 that
		// ExampleSecurityFilter writes.
		assertTrue(response.getContentAsString(), response.getContentAsString().contains("code=\"2011\""));
		// Paths under the portal demo/login pass without a session.
		assertTrue(ExampleApp.request("GET", "/demo/login/page.html", anonymous).getContentAsString().equals("passed"));

		MockHttpSession user = ExampleApp.login("u1", "2000");
		response = ExampleApp.request("GET", "/demo/item/price/1/5", user);
		// A logged-in type 2000 user is refused the price command with code 2012.
		assertTrue(response.getContentAsString(), response.getContentAsString().contains("code=\"2012\""));
		assertEquals("passed", ExampleApp.request("GET", "/demo/unknown.html", user).getContentAsString());
		// The refused response also carries a fixed Expires header.
		assertEquals("Mon,12 May 2001 00:20:00 GMT", response.getHeader("Expires"));
	}

	@Test
	public void listenerStartsTheCache() throws Exception {
		assertEquals(ApplicationStatus.STATUS_STARTED, ApplicationStatus.getInstance().getStatus());
		// Startup through the listener must leave the application status started and the cache
		// running.
		assertTrue(ExampleApp.context().getBean("jdbcCacheManage", JdbcCacheManage.class).isRunning());
	}
}
