/*
 * Thin wrappers that log through android.util.Log at info and error level, with an optional
 * throwable.
 */
package com.zaldenex.crasheye.log;

import android.util.Log;

public class Logger {

	public static void logInfo(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void logError(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void logError(String tag, String msg, Throwable e) {
		Log.e(tag, msg, e);
	}
}
