/*
 * Unchecked, so command methods can throw it without declaring it; the return code is fixed at
 * construction and has no setter.
 */
package org.lorvalix.rest;

/**
 * REST命令的业务异常，分发器以其返回码和信息输出xsm
 */
public class RestRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private String rtnCode;

	public RestRuntimeException(String rtnCode, String msg) {
		super(msg);
		this.rtnCode = rtnCode;
	}

	public String getRtnCode() {
		return rtnCode;
	}
}
