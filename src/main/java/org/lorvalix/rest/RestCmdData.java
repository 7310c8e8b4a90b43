/*
 * Turns an HTTP request path into a REST call: the bean name to look up, the method name and any
 * extra path segments as string arguments. The factory returns null whenever the path does not map
 * to a registered IRestCommand, which tells the dispatcher to decline the request.
 */
package org.lorvalix.rest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.lorvalix.bsp.base.urlformat.UrlFormatUtil;
import org.lorvalix.waf.CommandFactory;
import org.lorvalix.waf.mvc.ICommand;

public class RestCmdData implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private String url;

	private String bean;

	private IRestCommand command;

	private String className;
	
	private String method;
	
	private String[] args;

	public String getUrl() {
		return url;
	}

	public String getBean() {
		return bean;
	}

	public IRestCommand getCommand() {
		return command;
	}

	/**
	 * 取得命令类的名称.
	 * 
	 * @return
	 */
	public String getClassName() {
		return className;
	}

	public String getMethod() {
		return method;
	}

	public String[] getArgs() {
		return args;
	}

	/**
	 * Example: if the path part is "user/get/7", bean is "user", method is "get" and args is
	 * ["7"].
	 */
	public static RestCmdData factory(HttpServletRequest aRequest) {
		RestCmdData data = new RestCmdData();
		String requestUrl = getRequestUrl(aRequest);
		String[] url = UrlFormatUtil.formatUrl(requestUrl);
		data.url = url[1];
		String[] paths = split(data.url);
		// Fewer than two segments, or a last segment with a dot such as "a/b/site.css", is not a
		// REST call.
		if (paths == null || paths.length < 2
				|| paths[paths.length - 1].indexOf(".") >= 0) {
			return null;
		}
		data.bean = paths[0];
		data.method = paths[1];
		ICommand cmd = null;
		try {
			// Lookup failures are swallowed, so they end in the same null result as an unknown
			// bean.
			cmd = CommandFactory.getCommand(data.bean);
		} catch (Exception e) {

		}
		if (cmd == null || !(cmd instanceof IRestCommand)) {
			return null;
		}
		data.command = (IRestCommand) cmd;
		data.className = cmd.getClass().getName();
		
		// A command that declares a module only answers when it equals the module part url[0].
		if(data.command.getModule()!=null && !data.command.getModule().equals(url[0])){
			return null;
		}
		// With exactly two segments args stays null.
		if(paths.length>2){
			data.args=new String[paths.length-2];
			System.arraycopy(paths, 2, data.args, 0, data.args.length);
		}
		return data;
	}

	/**
	 * Empty segments are kept, so "a//b" gives ["a","","b"] and a trailing slash adds an empty
	 * last argument.
	 */
	private static String[] split(String url) {
		List<String> result = new ArrayList<String>();
		int i = url.indexOf("/");
		while (i >= 0) {
			result.add(url.substring(0, i));
			url = url.substring(i + 1);
			i = url.indexOf("/");
		}
		result.add(url);
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Joins servlet path and path info, treating null as empty, and drops one leading slash.
	 */
	private static String getRequestUrl(HttpServletRequest request) {
		String servletPath = request.getServletPath();
		String pathInfo = request.getPathInfo();
		if (servletPath == null) {
			servletPath = "";
		}
		if (pathInfo == null) {
			pathInfo = "";
		}
		servletPath += pathInfo;
		if (servletPath.startsWith("/")) {
			servletPath = servletPath.substring(1);
		}
		return servletPath;
	}

}
