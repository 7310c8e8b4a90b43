<%@ page contentType="text/html; charset=utf-8" import="org.lorvalix.util.ResponseTool" %>
<%!
	// 属性值转义
	private static String attr(Object value) {
		return value == null ? "" : ResponseTool.escapeXml(value);
	}
%>
<html>
<body onload="document.forms[0].submit()">
<%-- 将令牌以post方式提交到令牌接收地址 --%>
<form method="post" action="<%= attr(request.getParameter("tokenConsumerService")) %>">
	<input type="hidden" name="xmlStr" value="<%= attr(request.getAttribute("xmlStr")) %>"/>
	<input type="hidden" name="relayState" value="<%= attr(request.getParameter("relayState")) %>"/>
	<noscript><input type="submit" value="继续"/></noscript>
</form>
</body>
</html>
