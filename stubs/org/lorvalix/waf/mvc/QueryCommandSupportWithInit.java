/* Stand-in for the maker's org.lorvalix.waf library, written from this project's calls. */
package org.lorvalix.waf.mvc;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 查询命令：以请求参数为查询条件执行查询，再转向返回的路径
 */
public abstract class QueryCommandSupportWithInit implements ICommand {

	public void execute() throws Exception {
		HttpServletRequest req = ServletCommandContext.getRequest();
		forward(query(req, ServletCommandContext.getResponse(), new QueryHelper(), req.getParameterMap()));
	}

	public abstract String query(HttpServletRequest request, HttpServletResponse response,
			QueryHelper queryHelper, Map conditions) throws Exception;

	public void forward(String path) throws Exception {
		HttpServletRequest req = ServletCommandContext.getRequest();
		req.getRequestDispatcher(path).forward(req, ServletCommandContext.getResponse());
	}
}
