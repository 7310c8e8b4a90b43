/*
 * Loads one database table into the cache, 1000 rows at a time. The query and the table schema are
 * prepared once. Each page's rows are keyed by the schema's key columns and passed to the cache
 * manager. The loop ends on an empty page or when the owning InitializeThread is stopped.
 */
package org.lorvalix.jdbc.cache.manage.impl.initialize.task;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import javax.sql.DataSource;

import org.lorvalix.commons.jdbc.object.MappingSqlQuery;
import org.lorvalix.jdbc.cache.bean.Row;
import org.lorvalix.jdbc.cache.bean.Schema;
import org.lorvalix.jdbc.cache.util.SchemaUtil;
import org.lorvalix.util.Page;
import org.lorvalix.util.RowSelection;

/**
 * jdbc表格初始化任务
 */
public class InitializeTableCacheTask extends InitializeTask {

	private DataSource dataSource;

	private String table;

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public void setTable(String table) {
		this.table = table;
	}

	@Override
	public String getTaskName() {
		// For table "user" this gives "USER_TABLE_CACHE". LockManager.isInitializing uses this
		// name as the add-only key, so two tasks for the same table cannot both run.
		return new StringBuilder(table.toUpperCase()).append("_TABLE_CACHE").toString();
	}

	@Override
	public void doTask() {
		try {
			MappingSqlQuery queryer = new MappingSqlQuery() {
				@SuppressWarnings("rawtypes")
				protected Object mapRow(ResultSet rs, int rowNum) throws SQLException {
					return Row.factory(rs);
				}
			};
			queryer.setDataSource(dataSource);
			queryer.setSql(new StringBuilder("SELECT * FROM ").append(table).toString());
			queryer.compile();
			Schema schema = SchemaUtil.getSchema(dataSource, table);
			// Windows start at rows 0, 1000, 2000 and so on. startRow advances before the query,
			// so an exception on one page is not retried; the outer catch ends the task.
			int startRow = 0;
			int limit = 1000;
			while (true) {
				// The stop flag is polled before each page so shutdown ends the load between
				// pages.
				if (needStop()) {
					break;
				}
				RowSelection rowSelection = new RowSelection(startRow, limit);
				startRow += limit;
				@SuppressWarnings("rawtypes")
				Page page = queryer.executePage(rowSelection);
				if (page.getDatas().size() == 0) {
					break;
				}
				initializePage(schema, page.getDatas());
				try {
					// This pause spaces out the load on the database. An interrupt from shutdown
					// only cuts it short, and needStop then ends the loop.
					Thread.sleep(3000L);
				} catch (InterruptedException e) {
					// 忽略异常
				}
			}
		} catch (Exception e) {
			// 忽略异常
		}
	}

	private void initializePage(Schema schema, @SuppressWarnings("rawtypes") List<Row> rows) {
		// Row i of params holds row i's key values in the schema's key order. For key {"id"} and 3
		// rows the array is 3x1, which lines up with rows.toArray() by index.
		Object[][] params = new Object[rows.size()][schema.getKey().length];
		for (int i = 0; i < rows.size(); i++) {
			for (int j = 0; j < schema.getKey().length; j++) {
				params[i][j] = rows.get(i).getValue(schema.getKey()[j]);
			}
		}
		getJdbcCacheManage().setTableCache(schema.getTableName(), params, rows.toArray());
	}
}
