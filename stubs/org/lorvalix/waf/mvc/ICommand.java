/* Stand-in for the maker's org.lorvalix.waf library, written from this project's calls. */
package org.lorvalix.waf.mvc;

public interface ICommand {
	public void execute() throws Exception;
}
