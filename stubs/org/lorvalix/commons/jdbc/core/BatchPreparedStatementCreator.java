/* Stand-in for the maker's org.lorvalix.commons library, written from this project's calls. */
package org.lorvalix.commons.jdbc.core;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * 创建已加入全部批次参数的PreparedStatement
 */
public interface BatchPreparedStatementCreator {
	public PreparedStatement createPreparedStatement(Connection conn) throws SQLException;
}
