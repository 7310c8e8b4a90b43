/*
 * Statement creator that, before delegating to V3PreparedStatementCreator, appends a SqlLog to the
 * connection's ConnLog holding the SQL text, bound values, declared types, free heap and server
 * id. The connection must be a ConnectionMonitor. Nothing is logged when it has no ConnLog, that
 * is, when SQL logging was off at open or no CmdLog was bound.
 */
package org.lorvalix.jdbc.monitor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.lorvalix.commons.jdbc.core.SqlParameter;
import org.lorvalix.commons.jdbc.core.V3PreparedStatementCreator;
import org.lorvalix.log.cmdlog.bean.SqlLog;

public class PreparedStatementCreatorMonitor extends V3PreparedStatementCreator {
	private String sql;
	private List<?> parameters;
	private List<SqlParameter> declaredParameters;

	public PreparedStatementCreatorMonitor(String sql, List<SqlParameter> declaredParameters, List<?> params) {
		super(sql, declaredParameters, params);
		this.sql = sql;
		this.parameters = params;
		this.declaredParameters = declaredParameters;
	}

	@Override
	public PreparedStatement createPreparedStatement(Connection conn) throws SQLException {
		ConnectionMonitor connM = (ConnectionMonitor) conn;

		if (connM.getConnlog() != null) {
			SqlLog sqlLog = new SqlLog();
			sqlLog.setSql(this.sql);
			// Free heap is sampled when the statement is built, before it runs.
			sqlLog.setFree_memory(Runtime.getRuntime().freeMemory());
			sqlLog.setServerId(System.getProperty("server.uid"));

			sqlLog.setParams(this.parameters);
			sqlLog.setTypes(this.declaredParameters);
			connM.getConnlog().addSqlLog(sqlLog);
		}

		return super.createPreparedStatement(conn);
	}
}
