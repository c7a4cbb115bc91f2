/*
 * Holds the log tag used by CrasheyeCore and PackageManagerWrapper.
 */
package com.zaldenex;

public final class Crasheye {
	public static final String LOG_TAG = "Crasheye";
}
