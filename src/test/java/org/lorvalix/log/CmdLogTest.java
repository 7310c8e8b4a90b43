/*
 * Captures the two log4j loggers the command log writes to. For one mock request it runs two
 * queries and one update through JdbcMonitorTemplate between CmdLogManager.start and end, then
 * checks the totals and SQL lines written. The counts follow the statements: three SQLs, each on
 * its own connection, one write changing one row, and two reads returning 2 + 2 rows.
 */
package org.lorvalix.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;
import org.lorvalix.ExampleApp;
import org.lorvalix.commons.jdbc.core.ResultSetExtractor;
import org.lorvalix.commons.jdbc.core.RowMapper;
import org.lorvalix.commons.jdbc.core.SqlParameter;
import org.lorvalix.jdbc.monitor.JdbcMonitorTemplate;
import org.lorvalix.jdbc.monitor.PreparedStatementCreatorMonitor;
import org.lorvalix.log.cmdlog.CmdLogManager;
import org.springframework.mock.web.MockHttpServletRequest;

/** The URL, CONN and SQL lines of one request's queries and updates. */
public class CmdLogTest {

	@Test
	public void requestWritesCountsAndSqlLines() throws Exception {
		StringWriter out = new StringWriter();
		// One appender on both loggers, so both kinds of line land in the same string, in order.
		WriterAppender appender = new WriterAppender(new SimpleLayout(), out);
		Logger.getLogger("url_conn").addAppender(appender);
		Logger.getLogger("url_conn_sql").addAppender(appender);
		JdbcMonitorTemplate template = new JdbcMonitorTemplate();
		template.setDataSource(ExampleApp.context().getBean("dataSource", DataSource.class));
		List<SqlParameter> varchar = Collections.singletonList(new SqlParameter(Types.VARCHAR));

		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/demo/item/list/office/0");
		// Everything up to end is counted for this request and user.
		CmdLogManager.start(request, "tester");
		List<?> names = template.query(new PreparedStatementCreatorMonitor("select name from item where category_id = ?",
				varchar, Arrays.asList("office")), new RowMapper() {
			public Object mapRow(ResultSet rs) throws SQLException {
				return rs.getString(1);
			}
		});
		final int[] read = new int[1];
		// The id is bound as the VARCHAR "3", matching ids 1 and 2; getDataLength hands the row
		// count the extractor read to the log.
		template.query(new PreparedStatementCreatorMonitor("select id from item where id < ?", varchar, Arrays.asList("3")),
				new ResultSetExtractor() {
					public void extractData(ResultSet rs) throws SQLException {
						while (rs.next()) {
							read[0]++;
						}
					}

					public int getDataLength() {
						return read[0];
					}
				});
		int updated = template.update(new PreparedStatementCreatorMonitor("update item set name = ? where id = ?",
				Arrays.asList(new SqlParameter(Types.VARCHAR), new SqlParameter(Types.INTEGER)), Arrays.asList("apple", 3)));
		CmdLogManager.end(request);
		// Removed before the asserts, so the appender does not stay on the shared loggers when one
		// of them fails.
		Logger.getLogger("url_conn").removeAppender(appender);
		Logger.getLogger("url_conn_sql").removeAppender(appender);

		assertEquals(2, names.size());
		assertEquals(1, updated);
		String log = out.toString();
		assertTrue(log, log.contains("[URL=http://localhost/demo/item/list/office/0]") && log.contains("[USER=tester]"));
		// LINES_R=4 is the 2 names plus the 2 ids read; LINES_W=1 is the one updated row.
		assertTrue(log, log.contains("[CONN_TIMES=3]") && log.contains("[SQLS=3][SQLS_W=1][SQLS_R=2][LINES_W=1][LINES_R=4]"));
		// Types are java.sql.Types codes: 12 is VARCHAR, 4 is INTEGER.
		assertTrue(log, log.contains("[SQL][SQL=select name from item where category_id = ?]:params={[office]}:types={[12]}"));
		assertTrue(log, log.contains("[SQL][SQL=update item set name = ? where id = ?]:params={[apple, 3]}:types={[12,4]}"));
		// Splitting on the marker and counting the pieces after the first gives three connection
		// starts, one per statement.
		assertEquals(3, log.split("\\[CONN_START\\]").length - 1);
		assertTrue(log.contains("[URL_START]") && log.contains("[URL_END]"));
	}
}
