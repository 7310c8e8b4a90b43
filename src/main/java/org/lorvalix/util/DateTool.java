package org.lorvalix.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Builds a new SimpleDateFormat on each call, so no formatter instance is shared between threads;
 * the time is given in the JVM's default time zone.
 */
public class DateTool {

	/**
	 * 当前时间，格式yyyyMMddHHmmss
	 */
	public static String getCurrentTime() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}
}
