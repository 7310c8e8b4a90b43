/* Stand-in for the maker's org.lorvalix.waf library, written from this project's calls. */
package org.lorvalix.waf.mvc;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 每个线程当前的请求、响应及命令名
 */
public class ServletCommandContext {

	private static ThreadLocal<String> commandName = new ThreadLocal<String>();
	private static ThreadLocal<HttpServletRequest> request = new ThreadLocal<HttpServletRequest>();
	private static ThreadLocal<HttpServletResponse> response = new ThreadLocal<HttpServletResponse>();

	public static void setCommandName(String name) {
		commandName.set(name);
	}

	public static String getCommandName() {
		return commandName.get();
	}

	public static void setContext(HttpServletRequest req, HttpServletResponse resp, ServletContext context) {
		request.set(req);
		response.set(resp);
	}

	public static HttpServletRequest getRequest() {
		return request.get();
	}

	public static HttpServletResponse getResponse() {
		return response.get();
	}
}
