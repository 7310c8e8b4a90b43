/*
 * Wraps a JDBC connection so that, when the current thread has a CmdLog, the connection is counted
 * on it. If SQL logging is also on, a ConnLog is attached that collects the start and end time,
 * isolation level and data source name. PreparedStatementCreatorMonitor later adds SQL entries to
 * that ConnLog.
 */
package org.lorvalix.jdbc.monitor;

import java.sql.Connection;
import java.sql.SQLException;

import org.lorvalix.commons.jdbc.datasource.ExtendedConnection;
import org.lorvalix.log.cmdlog.CmdLogHolder;
import org.lorvalix.log.cmdlog.CmdLogStore;
import org.lorvalix.log.cmdlog.bean.CmdLog;
import org.lorvalix.log.cmdlog.bean.ConnLog;

public class ConnectionMonitor extends ExtendedConnection {
	private Connection connection;
	private String dataSource;
	/**
	 * Flips on every setTransactionIsolation call, so only the first, third and later odd calls
	 * reach the ConnLog; a set-then-restore pair records only the set level.
	 */
	private boolean isStart = true;
	/**
	 * Stays null when no CmdLog is bound or SQL logging is off, and every logging branch here and
	 * in PreparedStatementCreatorMonitor then does nothing.
	 */
	private ConnLog connlog;

	public ConnectionMonitor(Connection conn) {
		super(conn);
		this.connection = conn;

		CmdLog cmdlog = CmdLogHolder.get();
		if (cmdlog != null) {
			cmdlog.increaseConnNumber();

			if (CmdLogStore.isSqlLogAble()) {
				connlog = new ConnLog();
				connlog.setCmdLogId(cmdlog.getLogId());
				connlog.setSecurityLogId(cmdlog.getSecurityLogId());
				connlog.setStartTime(System.currentTimeMillis());
				connlog.setServerId(System.getProperty("server.uid"));
				cmdlog.addConnLog(connlog);

				try {
					// A failed read of the starting level is ignored, so it does not stop the
					// connection from opening.
					connlog.setIsolationLevel(conn.getTransactionIsolation());
				}
				catch (SQLException e) {
				}
			}
		}
	}

	public void close() throws SQLException {
		if (this.connlog != null) {
			// These are stamped before the closed check, so setDataSource must come before close,
			// and a repeated close moves the end time again.
			this.connlog.setDataSource(this.dataSource);
			this.connlog.setEndTime(System.currentTimeMillis());
		}

		if (getNest().isClosed()) {
			return;
		}

		getNest().close();
	}

	public void setTransactionIsolation(int level) throws SQLException {
		if (this.isStart && (this.connlog != null))
			this.connlog.setIsolationLevel(level);

		this.isStart = (!this.isStart);
		this.connection.setTransactionIsolation(level);
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	public ConnLog getConnlog() {
		return this.connlog;
	}
}
