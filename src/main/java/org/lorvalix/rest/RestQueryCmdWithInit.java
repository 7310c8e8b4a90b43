/*
 * Serves a REST query by reflection. query stores the request, response, query helper and
 * conditions in fields, then reads a method name and string arguments from the shared
 * CommandContext and invokes the public method of that name on this object, returning its result
 * as a string. The invoked method reads the stored request data through the getters, so query must
 * run before them. forward skips blank module names before delegating to the superclass.
 */
package org.lorvalix.rest;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.MethodUtils;
import org.lorvalix.waf.mvc.CommandContext;
import org.lorvalix.waf.mvc.QueryCommandSupportWithInit;
import org.lorvalix.waf.mvc.QueryHelper;
import org.lorvalix.waf.mvc.ServletCommandContext;

public class RestQueryCmdWithInit extends QueryCommandSupportWithInit
		implements IRestCommand {

	private static final long serialVersionUID = 1L;
	
	private HttpServletRequest request;
	private HttpServletResponse response;
	private QueryHelper queryHelper;
	private Map<?, ?> conditions;
	private String module;

	@Override
	public void forward(String module) throws Exception {
		// Null, the literal text "null" and the empty string all mean there is no target, so
		// nothing is forwarded.
		if(module == null || module.equals("null") || module.equals("")) {
			return;
		}
		super.forward(module);
	}

	protected String getCommandName(HttpServletRequest req) {
		return ServletCommandContext.getCommandName();
	}

	public String query(HttpServletRequest request, 
			HttpServletResponse response, QueryHelper queryHelper, Map conditions)
			throws Exception {
		this.request = request;
		this.response = response;
		this.queryHelper = queryHelper;
		this.conditions = conditions;
		
	 	String method = (String)CommandContext.getContext().get(METHOD);
	 	String[] args = (String[])CommandContext.getContext().get(ARGS);
	 	if(args == null) {
	 		args = new String[]{};
	 	}
	 	// Every argument is matched as a String, so the target method must take exactly
	 	// args.length String parameters; with no ARGS entry it must take none.
	 	Class[] paramTypes = new Class[args.length];
	 	for(int i = 0; i < paramTypes.length; i ++) {
	 		paramTypes[i] = String.class;
	 	}
		try {
			Object result = MethodUtils.invokeMethod(this, method, args, paramTypes);
			// A void or null result becomes the text "null", which is the same value forward
			// ignores.
			return String.valueOf(result);
		} catch (Exception e) {
			// Checked failures, such as a missing method or an exception thrown by the target, are
			// rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	public QueryHelper getQueryHelper() {
		return queryHelper;
	}

	public Map<?, ?> getConditions() {
		return conditions;
	}

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

}
