/*
 * Issues a signed user token for a single sign-on request: a subclass supplies the user through
 * getUser, and service turns it into an XML token built by GetToken. Without a
 * tokenConsumerService address, the plain XML is written straight to the response. With an
 * address, it must appear in the tokenConsumerServices init parameter, and the URL-encoded token
 * is then either forwarded to /jsp/tokenConsumer.jsp or sent by redirect. Any
 * BaseRuntimeException, including the one for an unregistered address, ends in error code 0001.
 */
package org.lorvalix.bsp.sso.server.servlet;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.lorvalix.bsp.bean.User;
import org.lorvalix.bsp.sso.server.util.GetToken;
import org.lorvalix.commons.exception.BaseRuntimeException;
import org.lorvalix.util.ResponseTool;

/**
 * 获取用户令牌<br/>
 * 单点服务根据子系统返回的用户信息，生成用户标记token。token中包含用户信息，并进行数字签名。<br/>
 * 1) 请求参数:<br/>
 * <ul>
 * <li>tokenConsumerService 令牌接收地址，为空时直接输出令牌xml；须是初始化参数tokenConsumerServices（逗号分隔）中登记的地址</li>
 * <li>relayState 跳转时原样附加的参数</li>
 * <li>method post时转发到/jsp/tokenConsumer.jsp，否则重定向到令牌接收地址</li>
 * </ul>
 * 2) 返回值：xsm格式的用户标记，包含用户信息、过期时间、签名原文及签名值。
 */
public abstract class GetTokenServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	public void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		try {
			User user = getUser(req);

			String tokenConsumerService = req.getParameter("tokenConsumerService");
			String relayState = "";
			if (req.getParameter("relayState") == null)
				relayState = "";
			else
				relayState = req.getParameter("relayState");

			String method = "get";
			if ("post".equals(req.getParameter("method")))
				method = "post";

			if (tokenConsumerService != null && !"".equals(tokenConsumerService)) {
				// The init parameter is trimmed and split on commas with any surrounding spaces,
				// so "a.jsp , b.jsp" gives two entries, and the address must match one of them
				// exactly. If the parameter is unset, String.valueOf yields the text "null" as the
				// only entry.
				if (!Arrays.asList(String.valueOf(getInitParameter("tokenConsumerServices")).trim().split("\\s*,\\s*")).contains(tokenConsumerService))
					throw new BaseRuntimeException("令牌接收地址未登记");
				if ("post".equals(method)) {
					req.setAttribute("xmlStr", GetToken.getUserTokenEncode(user));
					req.getRequestDispatcher("/jsp/tokenConsumer.jsp").forward(req, resp);
				} else {
					StringBuffer url = new StringBuffer(tokenConsumerService);
					// Keeps an existing query intact, so "/recv?x=1" becomes
					// "/recv?x=1&xmlStr=..." while "/recv" becomes "/recv?xmlStr=...".
					url.append(tokenConsumerService.indexOf("?") != -1 ? "&" : "?");
					url.append("xmlStr=").append(GetToken.getUserTokenEncode(user));
					url.append("&relayState=").append(URLEncoder.encode(relayState, "GBK"));
					resp.sendRedirect(url.toString());
				}

			} else {
				ResponseTool.writeString(GetToken.getUserToken(user), resp);
			}
		}
		// 如果getUser方法或生成令牌时抛出异常，将捕获该异常信息
		catch (BaseRuntimeException e) {
			ResponseTool.writeXml("0001", "生成令牌失败", null, resp);
		}
	}

	/**
	 * 该方法获取子系统中有效的用户信息。在该方法中抛出的BaseRuntimeException会在service方法中进行捕获，<br>
	 * 单点服务会返回错误码0001，信息为“生成令牌失败”。
	 * 
	 * @param req
	 * @return User
	 */
	protected abstract User getUser(HttpServletRequest req);
}
