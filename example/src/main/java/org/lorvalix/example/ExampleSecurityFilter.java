/*
 * Supplies SecurityEnforceFilter with the login session, read from the HttpSession attribute that
 * LoginCmd stores, and with the answer for requests that have none: code 2011 and a hint naming
 * the login path.
 */
package org.lorvalix.example;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.lorvalix.bsp.bean.Session;
import org.lorvalix.bsp.filter.SecurityEnforceFilter;
import org.lorvalix.util.ResponseTool;

/**
 * 会话保存在HttpSession中，未登录时提示登录
 */
public class ExampleSecurityFilter extends SecurityEnforceFilter {

	protected Session getSession(HttpServletRequest request) {
		// Passing false keeps the lookup from creating a session for anonymous requests.
		HttpSession session = request.getSession(false);
		return session == null ? null : (Session) session.getAttribute(LoginCmd.SESSION);
	}

	protected void noSession(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ResponseTool.writeXml("2011", "请先登录: /demo/login/login/用户ID/用户类型", null, response);
	}
}
