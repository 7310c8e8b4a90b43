/* Stand-in for the maker's org.lorvalix.commons library, written from this project's calls. */
package org.lorvalix.commons.jdbc.core;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface ResultSetExtractor {
	public void extractData(ResultSet rs) throws SQLException;

	/** 已读取的行数 */
	public int getDataLength();
}
