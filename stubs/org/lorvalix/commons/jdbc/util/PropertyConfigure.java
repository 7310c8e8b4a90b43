/* Stand-in for the maker's org.lorvalix.commons library, written from this project's calls. */
package org.lorvalix.commons.jdbc.util;

import java.io.InputStream;
import java.util.Properties;

/**
 * 读取classpath上的config.properties
 */
public class PropertyConfigure {

	private static Properties props = new Properties();

	static {
		try {
			InputStream in = PropertyConfigure.class.getClassLoader().getResourceAsStream("config.properties");
			if (in != null) {
				props.load(in);
				in.close();
			}
		} catch (Exception e) {
			throw new RuntimeException("读取config.properties出错", e);
		}
	}

	public static String getString(String key, String defaultValue) {
		return props.getProperty(key, defaultValue);
	}
}
