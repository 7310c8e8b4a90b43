/*
 * Gives GetTokenServlet the user a token is issued for, which is the Session (itself a User) that
 * LoginCmd put in the HTTP session.
 */
package org.lorvalix.example;

import javax.servlet.http.HttpServletRequest;

import org.lorvalix.bsp.bean.Session;
import org.lorvalix.bsp.bean.User;
import org.lorvalix.bsp.sso.server.servlet.GetTokenServlet;
import org.lorvalix.commons.exception.BaseRuntimeException;

/**
 * 为当前登录的用户签发令牌
 */
public class ExampleTokenServlet extends GetTokenServlet {

	private static final long serialVersionUID = 1L;

	protected User getUser(HttpServletRequest req) {
		Session session = (Session) req.getSession().getAttribute(LoginCmd.SESSION);
		if (session == null) {
			// TokenTest expects a request with no login session to be answered with code 0001.
			throw new BaseRuntimeException("未登录");
		}
		return session;
	}
}
