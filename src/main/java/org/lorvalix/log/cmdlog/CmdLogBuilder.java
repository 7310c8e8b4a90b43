/*
 * Fills a CmdLog for one HTTP request. The head records the REST target, full URL, user, client
 * address, thread name, heap figures, server id and start time; the tail adds the end heap figures
 * and end time.
 */
package org.lorvalix.log.cmdlog;

import javax.servlet.http.HttpServletRequest;

import org.lorvalix.log.cmdlog.bean.CmdLog;
import org.lorvalix.rest.RestCmdData;

public class CmdLogBuilder {
	public static CmdLog builderHead(HttpServletRequest request, String userId) {
		CmdLog cmdlog = new CmdLog();

		RestCmdData data = RestCmdData.factory(request);
		if (data != null) {
			cmdlog.setBeanId(data.getBean());
			cmdlog.setMethod(data.getMethod());
			cmdlog.setBeanClass(data.getClassName());
		} else {
			// Without REST command data, these three fields are empty strings rather than null.
			cmdlog.setBeanId("");
			cmdlog.setMethod("");
			cmdlog.setBeanClass("");
		}

		StringBuffer url = request.getRequestURL();
		String queryString = request.getQueryString();
		// The query string is appended only when non-empty, e.g. .../orders with a=1 becomes
		// .../orders?a=1.
		if ((queryString != null) && (!queryString.equals(""))) {
			url.append("?" + queryString);
		}
		cmdlog.setUrl(url.toString());

		cmdlog.setUsername(userId);

		cmdlog.setIp(request.getRemoteAddr());

		cmdlog.setThreadId(Thread.currentThread().getName());

		cmdlog.setStart_max_memory(Runtime.getRuntime().maxMemory());
		cmdlog.setStart_free_memory(Runtime.getRuntime().freeMemory());

		cmdlog.setServerId(System.getProperty("server.uid"));

		cmdlog.setStartTime(System.currentTimeMillis());

		return cmdlog;
	}

	public static CmdLog builderTail(HttpServletRequest request, CmdLog cmdLog) {
		// A null log is returned as null, untouched.
		if (cmdLog == null)
			return null;

		cmdLog.setEnd_max_memory(Runtime.getRuntime().maxMemory());
		cmdLog.setEnd_free_memory(Runtime.getRuntime().freeMemory());

		cmdLog.setEndTime(System.currentTimeMillis());

		return cmdLog;
	}
}
