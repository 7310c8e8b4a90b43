/*
 * Contract for commands the REST dispatcher may run, plus the context keys for the called method
 * and its path arguments.
 */
package org.lorvalix.rest;

import org.lorvalix.waf.mvc.ICommand;

/**
 * REST请求的化妆类必须实现此接口
 * 
 */
public interface IRestCommand extends ICommand {
	/**
	 * URL参数集的环境名称METHOD_ARGS
	 */
	public final static String ARGS="METHOD_ARGS";
	/**
	 * URL对应MEthod方法的环境名称METHOD
	 */
	public final static String METHOD="METHOD";
	/**
	 * Null accepts any URL module.
	 */
	public String getModule();
}
