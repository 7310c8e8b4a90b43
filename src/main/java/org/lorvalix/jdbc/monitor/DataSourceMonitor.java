/*
 * Decorates a DataSource so that each connection it hands out is wrapped in ConnectionMonitor. All
 * other DataSource methods, including logging, timeout and toString, go straight to the wrapped
 * source.
 */
package org.lorvalix.jdbc.monitor;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * 包装真实的数据源，交出的连接为ConnectionMonitor，JdbcMonitorTemplate由它记录连接和SQL日志
 */
public class DataSourceMonitor implements DataSource {

	private DataSource dataSource;

	public DataSourceMonitor(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public Connection getConnection() throws SQLException {
		// If the wrapped source fails to open a connection, its SQLException propagates before any
		// ConnectionMonitor is made.
		return new ConnectionMonitor(dataSource.getConnection());
	}

	public Connection getConnection(String username, String password) throws SQLException {
		return new ConnectionMonitor(dataSource.getConnection(username, password));
	}

	public PrintWriter getLogWriter() throws SQLException {
		return dataSource.getLogWriter();
	}

	public void setLogWriter(PrintWriter out) throws SQLException {
		dataSource.setLogWriter(out);
	}

	public void setLoginTimeout(int seconds) throws SQLException {
		dataSource.setLoginTimeout(seconds);
	}

	public int getLoginTimeout() throws SQLException {
		return dataSource.getLoginTimeout();
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return dataSource.getParentLogger();
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Checks the wrapper itself first, so unwrap(DataSource.class) returns this monitor rather
		// than the wrapped source; other interfaces are resolved by the wrapped source.
		return iface.isInstance(this) ? iface.cast(this) : dataSource.unwrap(iface);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this) || dataSource.isWrapperFor(iface);
	}

	public String toString() {
		// Delegating makes the monitor print as the wrapped source.
		return dataSource.toString();
	}
}
