/* Stand-in for the maker's org.lorvalix.commons library, written from this project's calls. */
package org.lorvalix.commons.jdbc.datasource;

import java.sql.Connection;

import org.apache.commons.dbcp2.DelegatingConnection;

/**
 * 包装一个连接，所有调用转给被包装的连接
 */
public class ExtendedConnection extends DelegatingConnection<Connection> {

	public ExtendedConnection(Connection conn) {
		super(conn);
	}

	public Connection getNest() {
		return getDelegate();
	}
}
