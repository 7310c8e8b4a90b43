/* Stand-in for the maker's org.lorvalix.commons library, written from this project's calls. */
package org.lorvalix.commons.jdbc.support.lob;

/**
 * Oracle LOB的创建者。这个替身不创建临时LOB，close没有要释放的资源。
 */
public class OracleLobCreator {

	public void close() {
	}
}
