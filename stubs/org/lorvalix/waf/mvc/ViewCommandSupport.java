/* Stand-in for the maker's org.lorvalix.waf library, written from this project's calls. */
package org.lorvalix.waf.mvc;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.lorvalix.util.IErrorHandler;
import org.lorvalix.util.IMessageHandler;

/**
 * 视图命令：执行后转向返回的路径
 */
public abstract class ViewCommandSupport implements ICommand {

	public void execute() throws Exception {
		CommandContext context = CommandContext.getContext();
		forward(execute(ServletCommandContext.getRequest(), ServletCommandContext.getResponse(),
				context.getErrorHandler(), context.getMessageHandler(), new ViewHelper()));
	}

	protected abstract String execute(HttpServletRequest req, HttpServletResponse resp,
			IErrorHandler errorHandler, IMessageHandler messageHandler, ViewHelper viewHelper) throws Exception;

	public void forward(String path) throws Exception {
		HttpServletRequest req = ServletCommandContext.getRequest();
		req.getRequestDispatcher(path).forward(req, ServletCommandContext.getResponse());
	}
}
