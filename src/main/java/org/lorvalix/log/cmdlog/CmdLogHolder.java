/*
 * Binds one CmdLog per thread so the JDBC wrappers can reach the request's log without it being
 * passed along.
 */
package org.lorvalix.log.cmdlog;

import org.lorvalix.log.cmdlog.bean.CmdLog;

public class CmdLogHolder {
	private static ThreadLocal<CmdLog> cmdLogBean = new ThreadLocal<CmdLog>();

	public static void set(CmdLog cmdLog) {
		cmdLogBean.set(cmdLog);
	}

	public static CmdLog get() {
		return cmdLogBean.get();
	}
}
