/*
 * Servlet filter that lets a request through anonymously when its path starts with a configured
 * portal prefix. Any other request must have a session from the subclass's getSession and pass a
 * permission check on the user type and the path. A request with no session is handed to
 * noSession, and a denied request gets an XML error reply without reaching the chain.
 * CmdLogManager start and end calls wrap the chain, through beforeAccess and afterAccess in the
 * checked branch, and subclasses may override these hooks.
 */
package org.lorvalix.bsp.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.lorvalix.bsp.bean.Session;
import org.lorvalix.bsp.permit.pdp.HasPermissionUtil;
import org.lorvalix.log.cmdlog.CmdLogManager;
import org.lorvalix.util.ResponseTool;

/**
 * 安全检查过滤器，init参数portalUrl（以;分隔）指定不需要安全检测的URL前缀
 */
public abstract class SecurityEnforceFilter implements Filter {

    private String[] portalUrl;

    public SecurityEnforceFilter() {
    }

    public void destroy() {
    }

    public void init(FilterConfig config) throws ServletException {

        String portal = config.getInitParameter("portalUrl");
        if(portal != null) {
            // "portal/;login" gives two prefixes. With no parameter the array is empty, so the
            // loop below never runs and even an empty path goes through the session check.
            portalUrl = portal.split(";");
        }
        else {
            portalUrl = new String[0];
        }
    }

    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException,
            ServletException {
        HttpServletRequest request = getRequest(req);
        HttpServletResponse response = getResponse(resp);

        String requestUrl = getRequestUrl(request);

        // 首先将页面的缓存取消掉
        response.setHeader("Expires", "Mon,12 May 2001 00:20:00 GMT");

        // 对于这些URL不需要安全检测
        for(int i = 0; i < portalUrl.length; i++) {
            // requestUrl has no leading slash, so prefixes must be written without one: "portal/"
            // matches "/portal/index.jsp". The empty-path test runs only inside this loop.
            if(requestUrl.equals("") || requestUrl.startsWith(portalUrl[i])) {
                CmdLogManager.start(request, "Anonymous");
                chain.doFilter(req, resp);
                CmdLogManager.end(request);
                return;
            }
        }

        // 需要进行安全检测
        Session info = getSession(request);
        if(info == null) {
            // 不存在Session
            noSession(request, response);
        }
        else if(!HasPermissionUtil.hasPermission(info.getUserType(), requestUrl)) {
            // The request is not passed on; the reply carries code 2012 with the message.
            ResponseTool.writeXml("2012", "您没有访问该资源的权限!", null, response);
        }
        else {
            // 已经存在Session
            beforeAccess(request, info);
            chain.doFilter(request, response);
            afterAccess(request, info);
        }
    }

    protected HttpServletRequest getRequest(ServletRequest request) {
        return (HttpServletRequest)request;
    }

    protected HttpServletResponse getResponse(ServletResponse response) {
        return (HttpServletResponse)response;
    }

    protected abstract Session getSession(HttpServletRequest request);

    protected abstract void noSession(HttpServletRequest request, HttpServletResponse response) throws IOException;

    protected void beforeAccess(HttpServletRequest request, Session info) {
        CmdLogManager.start(request, info.getUserId());
    }

    protected void afterAccess(HttpServletRequest request, Session info) {
        CmdLogManager.end(request);
    }

    private String getRequestUrl(HttpServletRequest request) {
        String servletPath = request.getServletPath();
        String pathInfo = request.getPathInfo();
        if(servletPath == null) {
            servletPath = "";
        }

        if(pathInfo == null) {
            pathInfo = "";
        }

        // A servlet path of "/app" and path info of "/x/y" become "app/x/y"; either part may be
        // null and is then treated as empty.
        servletPath = servletPath + pathInfo;
        if(servletPath.startsWith("/")) {
            servletPath = servletPath.substring(1);
        }

        return servletPath;
    }
}
