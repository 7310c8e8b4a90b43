/*
 * Overrides JdbcTemplate's query and update paths so each statement runs on a ConnectionMonitor
 * and adds to the current thread's CmdLog counters: statements, reads, writes, rows read, rows
 * written, and rows read below READ_COMMITTED. Each method casts the connection from
 * DataSourceUtils to ConnectionMonitor, so the data source must hand out that type. It labels the
 * connection with the data source's toString, builds the statement through the creator and runs
 * it. Finally it closes the statement and passes the connection to closeConnectionIfNecessary, and
 * SQLExceptions are turned into DataAccessException by the translator.
 */
package org.lorvalix.jdbc.monitor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.lorvalix.commons.dao.DataAccessException;
import org.lorvalix.commons.jdbc.core.AbstractPreparedStatementCreator;
import org.lorvalix.commons.jdbc.core.JdbcTemplate;
import org.lorvalix.commons.jdbc.core.PreparedStatementCreator;
import org.lorvalix.commons.jdbc.core.ResultSetExtractor;
import org.lorvalix.commons.jdbc.core.RowMapper;
import org.lorvalix.commons.jdbc.datasource.DataSourceUtils;
import org.lorvalix.commons.jdbc.support.lob.OracleLobCreator;
import org.lorvalix.log.cmdlog.CmdLogHolder;
import org.lorvalix.log.cmdlog.bean.CmdLog;

public class JdbcMonitorTemplate extends JdbcTemplate {
	protected static final Logger logger = Logger.getLogger(JdbcMonitorTemplate.class);

	/**
	 * Maps each row into the list. The read counters are bumped in finally, so a failing query
	 * still counts as one statement, and lines_r grows by the rows mapped before the failure, e.g.
	 * 3 if the fourth mapRow throws.
	 */
	public List<?> query(PreparedStatementCreator psc, RowMapper mapper) throws DataAccessException {
		ConnectionMonitor con = (ConnectionMonitor) DataSourceUtils.getConnection(getDataSource());
		con.setDataSource(getDataSource().toString());
		PreparedStatement ps = null;
		ResultSet rs = null;
		List<Object> result = new ArrayList<Object>();
		try {
			ps = psc.createPreparedStatement(con);
			rs = getQueryExecutor().executeQuery(ps);
			while (rs.next()) {
				result.add(mapper.mapRow(rs));
			}
			SQLWarning warning = ps.getWarnings();
			// Warnings are checked only after every row is read; a throw here still runs the
			// counting in finally.
			throwExceptionOnWarningIfNotIgnoringWarnings(warning);
			return result;
		} catch (SQLException ex) {
			throw getExceptionTranslator().translate("PreparedStatementCreator 查询出错", String.valueOf(psc), ex);
		} finally {
			CmdLog cmdlog = CmdLogHolder.get();
			if (cmdlog != null) {
				cmdlog.setSqls(cmdlog.getSqls() + 1);
				cmdlog.setSqls_r(cmdlog.getSqls_r() + 1);

				cmdlog.setLines_r(cmdlog.getLines_r() + result.size());
				try {
					// Only TRANSACTION_NONE (0) and READ_UNCOMMITTED (1) are below READ_COMMITTED
					// (2), so rows count as line_select only on such connections; a failure
					// reading the level is logged and the cleanup below still runs.
					if (con.getTransactionIsolation() < Connection.TRANSACTION_READ_COMMITTED)
						cmdlog.setLine_select(cmdlog.getLine_select() + result.size());
				} catch (SQLException e) {
					logger.error(e.getMessage(), e);
				}
			}
			close(rs);
			close(ps);
			DataSourceUtils.closeConnectionIfNecessary(con, getDataSource());
		}
	}

	/**
	 * Same flow as the row-mapper query, but the extractor consumes the result set, and its
	 * getDataLength supplies the row count for lines_r and line_select.
	 */
	public void query(PreparedStatementCreator psc, ResultSetExtractor rse) throws DataAccessException {
		ConnectionMonitor con = (ConnectionMonitor) DataSourceUtils.getConnection(getDataSource());
		con.setDataSource(getDataSource().toString());
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = psc.createPreparedStatement(con);
			rs = getQueryExecutor().executeQuery(ps);
			rse.extractData(rs);
			SQLWarning warning = ps.getWarnings();
			throwExceptionOnWarningIfNotIgnoringWarnings(warning);
		} catch (SQLException ex) {
			throw getExceptionTranslator().translate("PreparedStatementCreator 查询出错", String.valueOf(psc), ex);
		} finally {
			CmdLog cmdlog = CmdLogHolder.get();
			if (cmdlog != null) {
				cmdlog.setSqls(cmdlog.getSqls() + 1);
				cmdlog.setSqls_r(cmdlog.getSqls_r() + 1);
				cmdlog.setLines_r(cmdlog.getLines_r() + rse.getDataLength());
				try {
					if (con.getTransactionIsolation() < Connection.TRANSACTION_READ_COMMITTED)
						cmdlog.setLine_select(cmdlog.getLine_select() + rse.getDataLength());
				} catch (SQLException e) {
					logger.error(e.getMessage(), e);
				}
			}
			close(rs);
			close(ps);
			DataSourceUtils.closeConnectionIfNecessary(con, getDataSource());
		}
	}

	/**
	 * Counters change only after executeUpdate returns and only when the CmdLog has a log id,
	 * unlike the queries, which need just a CmdLog. For example, an update touching 5 rows adds 1
	 * to sqls and sqls_w and 5 to lines_w, while a failed update adds nothing.
	 */
	public int update(PreparedStatementCreator psc) throws DataAccessException {
		ConnectionMonitor con = (ConnectionMonitor) DataSourceUtils.getConnection(getDataSource());
		con.setDataSource(getDataSource().toString());
		// With native JDBC, an AbstractPreparedStatementCreator gets a new OracleLobCreator before
		// the statement is built, and the finally block closes that same LOB creator.
		if ((getIsNativeJdbc()) && ((psc instanceof AbstractPreparedStatementCreator))) {
			((AbstractPreparedStatementCreator) psc).setLobCreator(new OracleLobCreator());
		}
		PreparedStatement ps = null;
		try {
			ps = psc.createPreparedStatement(con);
			int retval = ps.executeUpdate();
			CmdLog cmdlog = CmdLogHolder.get();
			if ((cmdlog != null) && (cmdlog.getLogId() != null)) {
				cmdlog.setSqls(cmdlog.getSqls() + 1);
				cmdlog.setSqls_w(cmdlog.getSqls_w() + 1);
				cmdlog.setLines_w(cmdlog.getLines_w() + retval);
			}
			return retval;
		} catch (SQLException ex) {
			throw getExceptionTranslator().translate("PreparedStatementCreator 执行更新出错", String.valueOf(psc), ex);
		} finally {
			if ((getIsNativeJdbc()) && ((psc instanceof AbstractPreparedStatementCreator)))
				((AbstractPreparedStatementCreator) psc).getLobCreator().close();
			close(ps);
			DataSourceUtils.closeConnectionIfNecessary(con, getDataSource());
		}
	}

	/**
	 * Runs the creators in array order on one connection, each with its own statement that is
	 * closed before the next runs. The first failure throws the translated exception, later
	 * creators never run and no array is returned, while the outer finally still releases the
	 * connection once.
	 */
	public int[] update(PreparedStatementCreator[] pscs) throws DataAccessException {
		ConnectionMonitor con = (ConnectionMonitor) DataSourceUtils.getConnection(getDataSource());
		con.setDataSource(getDataSource().toString());
		if (getIsNativeJdbc()) {
			for (int i = 0; i < pscs.length; i++) {
				if ((pscs[i] instanceof AbstractPreparedStatementCreator)) {
					((AbstractPreparedStatementCreator) pscs[i]).setLobCreator(new OracleLobCreator());
				}
			}
		}
		PreparedStatement ps = null;
		try {
			int[] retvals = new int[pscs.length];
			for (int i = 0; i < retvals.length; i++) {
				try {
					ps = pscs[i].createPreparedStatement(con);
					retvals[i] = ps.executeUpdate();
					CmdLog cmdlog = CmdLogHolder.get();
					if ((cmdlog != null) && (cmdlog.getLogId() != null)) {
						cmdlog.setSqls(cmdlog.getSqls() + 1);
						cmdlog.setSqls_w(cmdlog.getSqls_w() + 1);
						cmdlog.setLines_w(cmdlog.getLines_w() + retvals[i]);
					}
				} catch (SQLException ex) {
					throw getExceptionTranslator().translate("PreparedStatementCreator  执行更新出错", String.valueOf(pscs[i]), ex);
				} finally {
					if ((getIsNativeJdbc()) && ((pscs[i] instanceof AbstractPreparedStatementCreator))) {
						((AbstractPreparedStatementCreator) pscs[i]).getLobCreator().close();
					}
					close(ps);
				}
			}
			return retvals;
		} finally {
			DataSourceUtils.closeConnectionIfNecessary(con, getDataSource());
		}
	}
}
