package org.lorvalix.util;

import java.io.InputStream;

/**
 * Tries the thread context class loader first, then falls back to this class's own loader when the
 * context loader is null or lacks the resource; returns null if neither finds it.
 */
public class ClassLoaderUtils {

	/**
	 * 从线程上下文类加载器（web应用）读取classpath资源，没有时从本类的类加载器读取
	 */
	public static InputStream getResourceAsStream(String name) {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		InputStream in = loader == null ? null : loader.getResourceAsStream(name);
		return in != null ? in : ClassLoaderUtils.class.getClassLoader().getResourceAsStream(name);
	}
}
