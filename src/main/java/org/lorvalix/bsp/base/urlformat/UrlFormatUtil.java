/*
 * Splits a request URL into its module, meaning the longest configured prefix found by the
 * moduleFileSupport bean, and the remaining servlet path.
 */
package org.lorvalix.bsp.base.urlformat;

import org.lorvalix.waf.ComponentFactory;

/**
 * 测试用例的时候可以调用UrlFormatUtil.formatUrl(path)方法进行测试
 * 
 * 需要提供一个moduleFileSupport 其中扫描的文件是AbstractFileSupport类中的指定的那些文件
 */
public class UrlFormatUtil {
	
	//需要在spring中有一个名为moduleFileSupport的bean,这个bean会去扫描指定的xml文件
	private static ModuleFileSupport moduleFileSupport = null;

	private static ModuleFileSupport getModuleFileSupport() {
		// The bean is looked up on first use and then cached in a static field without
		// synchronization.
		if (moduleFileSupport == null) {
			moduleFileSupport = (ModuleFileSupport) ComponentFactory
					.getBean("moduleFileSupport");
		}
		return moduleFileSupport;
	}

	/**
	 * For example, "/a/b/c/d" with module "a/b/c" gives ["a/b/c", "d"], while a null or blank URL
	 * gives ["", ""].
	 */
	public static String[] formatUrl(String url) {
		String[] result = { "", "" };

		if (url == null || url.trim().equals("")) {
			return result;
		}

		if (url.startsWith("/")) {
			url = url.substring(1);
		}

		//根据配置的module路径得到url所属的module
		String module = getModuleFileSupport().getModulePath(url);

		//module之后的部分作为servlet路径，去掉开头的/
		String servletPath = "";
		if (url.startsWith(module)) {
			// When the module is the whole URL, the servlet path stays empty.
			servletPath = url.substring(module.length());
			if (servletPath.startsWith("/")) {
				servletPath = servletPath.substring(1);
			}
		}

		result[0] = module;
		result[1] = servletPath;

		return result;
	}

}
