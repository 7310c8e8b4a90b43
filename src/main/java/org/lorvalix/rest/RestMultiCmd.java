/*
 * Base class for REST commands that hold many operations, one public method each. The dispatcher
 * puts a method name and string arguments into the command context. execute calls the same-named
 * method on the subclass through reflection, and the method's return value becomes the forward
 * path.
 */
package org.lorvalix.rest;

import java.lang.reflect.InvocationTargetException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.MethodUtils;
import org.lorvalix.util.IErrorHandler;
import org.lorvalix.util.IMessageHandler;
import org.lorvalix.waf.mvc.CommandContext;
import org.lorvalix.waf.mvc.ServletCommandContext;
import org.lorvalix.waf.mvc.ViewCommandSupport;
import org.lorvalix.waf.mvc.ViewHelper;

public class RestMultiCmd extends ViewCommandSupport implements IRestCommand {

	private static final long serialVersionUID = 1L;
	private HttpServletRequest request;
	private HttpServletResponse response;
	private IErrorHandler errorHandler;
	private IMessageHandler messageHandler;
	private ViewHelper viewHelper;
	private String module;

	public HttpServletRequest getRequest() {
		return request;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	public IErrorHandler getErrorHandler() {
		return errorHandler;
	}

	public IMessageHandler getMessageHandler() {
		return messageHandler;
	}

	public ViewHelper getViewHelper() {
		return viewHelper;
	}

	@Override
	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	/**
	 * Skips forwarding for null, empty or "null"; execute turns a void or null return into "null"
	 * through String.valueOf.
	 */
	@Override
	public void forward(final String path) throws Exception {
		if (path != null && !path.equals("null") && !path.equals("")) {
			super.forward(path);
		}
	}

	/**
	 * The name comes from the command context set by the dispatcher, not from the request.
	 */
	protected String getCommandName(final HttpServletRequest req) {
		return ServletCommandContext.getCommandName();
	}

	/**
	 * Keeps the request, response and handlers in fields so the invoked method can reach them
	 * through the getters.
	 */
	protected String execute(HttpServletRequest req, HttpServletResponse rep,
			IErrorHandler errorHandler, IMessageHandler messageHandler,
			ViewHelper viewHelper) throws Exception {
		this.request = req;
		this.response = rep;
		this.errorHandler = errorHandler;
		this.messageHandler = messageHandler;
		this.viewHelper = viewHelper;
		String forward = null;
		String method = (String) CommandContext.getContext().get(IRestCommand.METHOD);
		String[] args = (String[]) CommandContext.getContext().get(IRestCommand.ARGS);
		if (args == null) {
			args = new String[0];
		}
		// Every parameter is typed String, so args ["7"] looks for a method like get(String); with
		// no args a no-argument method is called.
		Class[] paramTypes = new Class[args.length];
		for (int i = 0; i < paramTypes.length; i++) {
			paramTypes[i] = String.class;
		}
		try {
			forward = String.valueOf(MethodUtils.invokeMethod(this, method, args,
					paramTypes));
		} catch (InvocationTargetException e) {
			// 命令方法抛出的异常（如RestRuntimeException）原样交给分发器
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}

		return forward;
	}

}
