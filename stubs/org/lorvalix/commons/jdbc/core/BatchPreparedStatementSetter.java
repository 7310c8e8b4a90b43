/* Stand-in for the maker's org.lorvalix.commons library, written from this project's calls. */
package org.lorvalix.commons.jdbc.core;

public interface BatchPreparedStatementSetter {
}
