/*
 * Runs REST commands for servlet requests and always writes the reply itself once a command is
 * found. A static counter caps how many requests run at once across every instance. Before each
 * command runs, the shared command context is filled with the command, URL, method name and
 * arguments, and it is cleared again afterwards. RestRuntimeException becomes an XML reply with
 * its own code and message. Any other Throwable is logged and becomes a generic XML error with
 * code 9999.
 */
package org.lorvalix.rest;

import java.beans.Introspector;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.lorvalix.commons.jdbc.object.SqlQueryNoPage;
import org.lorvalix.util.ResponseTool;
import org.lorvalix.waf.mvc.CommandContext;
import org.lorvalix.waf.mvc.ErrorHandlerSupport;
import org.lorvalix.waf.mvc.ExceptionHandlerSupport;
import org.lorvalix.waf.mvc.MessageHandlerSupport;
import org.lorvalix.waf.mvc.ServletCommandContext;

public class RestCmdDispatcher {
	private static final Logger log = Logger
			.getLogger(RestCmdDispatcher.class);

	/**
	 * Lock object guarding globalCount.
	 */
	private static int[] globalCountLock = new int[0];

	/**
	 * Static, so every dispatcher instance shares one count of requests in flight.
	 */
	private static int globalCount;

	/**
	 * Overridden by the maxThreads context init parameter; a value that is not a number makes init
	 * throw NumberFormatException.
	 */
	private int maxThreads = 5000;

	private ServletContext servletContext;

	public ServletContext getServletContext() {
		return servletContext;
	}

	public void init(ServletContext context) throws ServletException {
		this.servletContext = context;
		String temp = context.getInitParameter("maxThreads");
		if (temp != null) {
			maxThreads = Integer.parseInt(temp);
		}
		// Clears the JavaBeans introspection cache.
		Introspector.flushCaches();
	}

	/**
	 * False means no REST command matches and nothing has been written, so the caller should pass
	 * the request on.
	 */
	public boolean service(HttpServletRequest aRequest,
			HttpServletResponse aResponse) throws ServletException, IOException {
		RestCmdData data=RestCmdData.factory(aRequest);
		if(data==null){
			return false;
		}
		try {
			synchronized (globalCountLock) {
				// The count goes up before the check, so a rejected request is still counted and
				// the finally block brings the count back down.
				this.globalCount++;
				if (this.globalCount > this.maxThreads) {
					throw new RestRuntimeException("0009", "当前应用线程已经达到最大值，请稍候重试");
				}
			}
			// The context must be filled before execute, because commands read the method and
			// arguments from it.
			this.fillContextHolder(data, aRequest, aResponse);
			data.getCommand().execute();
		} catch (RestRuntimeException e) {
			StringBuffer sb = new StringBuffer(1024);
			sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
			sb.append("<xsm code=\"").append(e.getRtnCode()).append("\" msg=\"")
					.append(this.escapeXml(e.getMessage())).append("\" trans_time=\"")
					.append(this.getCurrentTimeMillis()).append("\">\n");
			sb.append("</xsm>\n");
			aResponse.setContentType("text/xml; charset=utf-8");
			PrintWriter out = aResponse.getWriter();
			out.print(sb.toString());
			out.flush();

		} catch (Throwable e) {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			PrintWriter pw = new PrintWriter(bout);
			e.printStackTrace(pw);
			pw.close();
			String stackTrace = new String(bout.toByteArray());
			e.printStackTrace();
			this.log.error(stackTrace);
			Logger logCmd = Logger.getLogger(data.getClassName());
			logCmd.error(stackTrace);
			StringBuffer sb = new StringBuffer(1024);
			sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
			sb.append("<xsm code=\"").append("9999").append("\" msg=\"")
					.append("出现异常").append("\" ").append("trans_time=\"")
					.append(this.getCurrentTimeMillis()).append("\">\n");
			sb.append("</xsm>\n");
			aResponse.setContentType("text/xml; charset=utf-8");
			PrintWriter out = aResponse.getWriter();
			out.print(sb.toString());
			out.flush();
		} finally {
			try{
				this.clearContextHolder();
				synchronized (globalCountLock) {
					this.globalCount--;
				}
			}
			catch(Exception e){
				
			}
		}

		return true;
	}

	private void fillContextHolder(RestCmdData data,HttpServletRequest aRequest,
			HttpServletResponse aResponse) {
		// Read before clear so the result limit survives the reset and reaches both the context
		// and SqlQueryNoPage.
		Long limits = CommandContext.getContext().getResultLimits();
		CommandContext.getContext().clear();
		CommandContext.getContext().setExceptionHandler(
				new ExceptionHandlerSupport());
		CommandContext.getContext().setMessageHandler(
				new MessageHandlerSupport());
		CommandContext.getContext().setErrorHandler(new ErrorHandlerSupport());
		CommandContext.getContext().setResultLimits(limits);
		SqlQueryNoPage.setLimits(limits);
		CommandContext.getContext().setCommand(data.getCommand());
		CommandContext.getContext().setURL(data.getUrl());
		// RestMultiCmd reads these two keys to pick and call the method.
		CommandContext.getContext().put(IRestCommand.METHOD, data.getMethod());
		CommandContext.getContext().put(IRestCommand.ARGS, data.getArgs());
		ServletCommandContext.setCommandName(data.getClassName());
		ServletCommandContext.setContext(aRequest, aResponse,
				this.getServletContext());
	}

	private void clearContextHolder() {
		CommandContext.getContext().clear();
		ServletCommandContext.setCommandName(null);
	}

	private String getCurrentTimeMillis() {
		long currTimeM = System.currentTimeMillis();
		Date date = new Date(currTimeM);
		// Seventeen digits, for example 20240105093015123 for 09:30:15.123.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		return df.format(date);
	}

	// 转义XML特殊字符, null输出为"null"
	private String escapeXml(Object value) {
		return ResponseTool.escapeXml(String.valueOf(value));
	}

}
