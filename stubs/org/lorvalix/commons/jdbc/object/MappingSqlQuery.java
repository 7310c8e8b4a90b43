/* Stand-in for the maker's org.lorvalix.commons library, written from this project's calls. */
package org.lorvalix.commons.jdbc.object;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.lorvalix.commons.dao.DataAccessException;
import org.lorvalix.commons.dao.InvalidDataAccessApiUsageException;
import org.lorvalix.commons.jdbc.core.SqlParameter;
import org.lorvalix.commons.jdbc.core.V3PreparedStatementCreator;
import org.lorvalix.commons.jdbc.datasource.DataSourceUtils;
import org.lorvalix.util.Page;
import org.lorvalix.util.RowSelection;

/**
 * 查询对象：每行结果由mapRow转换
 */
public abstract class MappingSqlQuery extends SqlQueryNoPage {

	private DataSource dataSource;
	private String sql;
	private List<SqlParameter> declaredParameters = new ArrayList<SqlParameter>();

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public void declareParameter(SqlParameter param) {
		declaredParameters.add(param);
	}

	public void compile() throws InvalidDataAccessApiUsageException {
		if (dataSource == null || sql == null) {
			throw new InvalidDataAccessApiUsageException("未设置数据源或SQL");
		}
	}

	public List execute(Object... params) throws DataAccessException {
		Long limit = getLimits();
		return query(params, 0, limit == null ? Integer.MAX_VALUE : limit.intValue(), null);
	}

	/**
	 * 取第firstRow行起的maxRows行，并统计总行数
	 */
	public Page executePage(RowSelection selection, Object... params) throws DataAccessException {
		int[] count = new int[1];
		List datas = query(params, selection.getFirstRow(), selection.getMaxRows(), count);
		return new Page(datas, selection.getMaxRows(), selection.getFirstRow(), count[0]);
	}

	public Object findObject(Object... params) throws DataAccessException {
		List result = execute(params);
		if (result.size() > 1) {
			throw new InvalidDataAccessApiUsageException("Result is not unique. Found " + result.size());
		}
		return result.size() == 0 ? null : result.get(0);
	}

	protected abstract Object mapRow(ResultSet rs, int rowNum) throws SQLException;

	// count不为空时读完全部行并计数
	private List query(Object[] params, int firstRow, int maxRows, int[] count) {
		compile();
		Connection conn = DataSourceUtils.getConnection(dataSource);
		PreparedStatement ps = null;
		try {
			ps = new V3PreparedStatementCreator(sql, declaredParameters, Arrays.asList(params)).createPreparedStatement(conn);
			ResultSet rs = ps.executeQuery();
			List<Object> result = new ArrayList<Object>();
			int row = 0;
			while (rs.next() && (count != null || row < firstRow + maxRows)) {
				if (row >= firstRow && row < firstRow + maxRows) {
					result.add(mapRow(rs, row));
				}
				row++;
			}
			if (count != null) {
				count[0] = row;
			}
			return result;
		} catch (SQLException e) {
			throw new DataAccessException("查询出错; SQL [" + sql + "]", e);
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (SQLException e) {
			}
			DataSourceUtils.closeConnectionIfNecessary(conn, dataSource);
		}
	}
}
