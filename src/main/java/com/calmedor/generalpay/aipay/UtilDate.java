/*
 * Formats the current local time as a timestamp to the second.
 */
package com.calmedor.generalpay.aipay;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UtilDate {

	// 当前日期时间, 如 2016-01-31 12:00:00
	public static String getDateFormatter() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
