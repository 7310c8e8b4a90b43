/* Stand-in for the maker's org.lorvalix.commons library, written from this project's calls. */
package org.lorvalix.commons.jdbc.core;

/**
 * SQL参数，sqlType为java.sql.Types中的类型
 */
public class SqlParameter {

	private int sqlType;

	public SqlParameter(int sqlType) {
		this.sqlType = sqlType;
	}

	public int getSqlType() {
		return sqlType;
	}
}
