/* Stand-in for the maker's org.lorvalix.waf library, written from this project's calls. */
package org.lorvalix.waf;

import org.springframework.web.context.ContextLoader;

/**
 * 从web应用的Spring容器中取得bean
 */
public class ComponentFactory {

	public static Object getBean(String name) {
		return ContextLoader.getCurrentWebApplicationContext().getBean(name);
	}
}
