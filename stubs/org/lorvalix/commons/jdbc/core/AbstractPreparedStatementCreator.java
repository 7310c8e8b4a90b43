/* Stand-in for the maker's org.lorvalix.commons library, written from this project's calls. */
package org.lorvalix.commons.jdbc.core;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.lorvalix.commons.jdbc.support.lob.OracleLobCreator;

public abstract class AbstractPreparedStatementCreator implements PreparedStatementCreator {

	private OracleLobCreator lobCreator;

	public OracleLobCreator getLobCreator() {
		return lobCreator;
	}

	public void setLobCreator(OracleLobCreator lobCreator) {
		this.lobCreator = lobCreator;
	}

	/**
	 * 按声明的SQL类型绑定参数
	 */
	protected static void setValues(PreparedStatement ps, List<SqlParameter> declared, Object[] values) throws SQLException {
		for (int i = 0; i < values.length; i++) {
			int type = declared.get(i).getSqlType();
			if (values[i] == null) {
				ps.setNull(i + 1, type);
			} else {
				ps.setObject(i + 1, values[i], type);
			}
		}
	}
}
