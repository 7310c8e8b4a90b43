/*
 * Logs a user in by building a Session from the user ID and type in the path, storing it in the
 * HTTP session under SESSION and answering code 0000; no credential is checked.
 */
package org.lorvalix.example;

import org.lorvalix.bsp.bean.Session;
import org.lorvalix.rest.RestMultiCmd;
import org.lorvalix.util.ResponseTool;

/**
 * /demo/login/login/{userId}/{userType}
 */
public class LoginCmd extends RestMultiCmd {

	private static final long serialVersionUID = 1L;

	/**
	 * Attribute key shared with ExampleSecurityFilter and ExampleTokenServlet, which read the
	 * session back.
	 */
	public static final String SESSION = "session";

	public void login(String userId, String userType) throws Exception {
		Session session = new Session();
		session.setUserId(userId);
		session.setUserType(userType);
		// 编码的令牌（GetToken.getUserTokenEncode）要求这些字段不为空
		session.setNickName(userId);
		session.setComName("");
		session.setComShort("");
		getRequest().getSession().setAttribute(SESSION, session);
		ResponseTool.writeXml("0000", "登录成功", null, getResponse());
	}
}
