/* Stand-in for the maker's org.lorvalix.waf library, written from this project's calls. */
package org.lorvalix.waf.mvc;

import java.util.HashMap;
import java.util.Map;

import org.lorvalix.util.IErrorHandler;
import org.lorvalix.util.IMessageHandler;

/**
 * 每个线程一个命令环境
 */
public class CommandContext {

	private static ThreadLocal<CommandContext> context = new ThreadLocal<CommandContext>() {
		protected CommandContext initialValue() {
			return new CommandContext();
		}
	};

	private Map<String, Object> values = new HashMap<String, Object>();
	private Long resultLimits;
	private IMessageHandler messageHandler;
	private IErrorHandler errorHandler;

	public static CommandContext getContext() {
		return context.get();
	}

	public void clear() {
		values.clear();
		resultLimits = null;
		messageHandler = null;
		errorHandler = null;
	}

	public Long getResultLimits() {
		return resultLimits;
	}

	public void setResultLimits(Long resultLimits) {
		this.resultLimits = resultLimits;
	}

	public void setExceptionHandler(ExceptionHandlerSupport exceptionHandler) {
		values.put("EXCEPTION_HANDLER", exceptionHandler);
	}

	public IMessageHandler getMessageHandler() {
		return messageHandler;
	}

	public void setMessageHandler(IMessageHandler messageHandler) {
		this.messageHandler = messageHandler;
	}

	public IErrorHandler getErrorHandler() {
		return errorHandler;
	}

	public void setErrorHandler(IErrorHandler errorHandler) {
		this.errorHandler = errorHandler;
	}

	public void setCommand(ICommand command) {
		values.put("COMMAND", command);
	}

	public void setURL(String url) {
		values.put("URL", url);
	}

	public void put(String key, Object value) {
		values.put(key, value);
	}

	public Object get(String key) {
		return values.get(key);
	}
}
