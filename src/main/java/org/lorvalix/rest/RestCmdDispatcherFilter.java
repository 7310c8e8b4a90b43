/*
 * Servlet filter in front of the REST dispatcher. GET and POST go to the dispatcher. Other methods
 * are refused, and requests the dispatcher declines go on down the filter chain.
 */
package org.lorvalix.rest;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RestCmdDispatcherFilter implements Filter {

	private RestCmdDispatcher dispatcher;

	public void destroy() {
	}

	public void doFilter(ServletRequest req, ServletResponse resp,
			FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpReq = (HttpServletRequest) req;
		HttpServletResponse httpResp = (HttpServletResponse) resp;
		String method = httpReq.getMethod();
		if (!"GET".equals(method) && !"POST".equals(method)) {
			// Any other HTTP method gets 405 and never reaches the dispatcher or the chain.
			httpResp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			return;
		}
		// Only a request the dispatcher declined is passed on, so a handled request never reaches
		// later filters or servlets.
		if(!this.dispatcher.service(httpReq, httpResp)){
			chain.doFilter(req, resp);
		}
	}

	public void init(FilterConfig filterConfig) throws ServletException {
		// One dispatcher per filter instance, set up from the servlet context.
		this.dispatcher=new RestCmdDispatcher();
		this.dispatcher.init(filterConfig.getServletContext());

	}

}
