/* Stand-in for the maker's org.lorvalix.web library, written from this project's calls. */
package org.lorvalix.web.taglib.util;

import java.io.InputStream;
import java.util.Properties;

/**
 * 读取classpath上的global.properties
 */
public class Global {

	private static Properties props = new Properties();

	static {
		try {
			InputStream in = Global.class.getClassLoader().getResourceAsStream("global.properties");
			if (in != null) {
				props.load(in);
				in.close();
			}
		} catch (Exception e) {
			throw new RuntimeException("读取global.properties出错", e);
		}
	}

	public static String getString(String key) {
		return props.getProperty(key);
	}
}
