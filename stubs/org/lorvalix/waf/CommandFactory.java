/* Stand-in for the maker's org.lorvalix.waf library, written from this project's calls. */
package org.lorvalix.waf;

import org.lorvalix.waf.mvc.ICommand;

/**
 * 命令对象保存请求状态，因此命令bean应为prototype
 */
public class CommandFactory {

	public static ICommand getCommand(String bean) throws Exception {
		return (ICommand) ComponentFactory.getBean(bean);
	}
}
