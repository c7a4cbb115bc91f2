/*
 * Looks up this app's own package info with no extra flags. On any failure it logs the package
 * name and returns null.
 */
package com.zaldenex.crasheye.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.zaldenex.Crasheye;
import com.zaldenex.crasheye.log.Logger;

public final class PackageManagerWrapper {
	private final Context context;

	public PackageManagerWrapper(Context context) {
		this.context = context;
	}

	/**
	 * This app's PackageInfo, or null when it can't be had.
	 */
	public PackageInfo getPackageInfo() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			Logger.logError(Crasheye.LOG_TAG, "Failed to find PackageInfo for current App : " + context.getPackageName());
			// Callers must check for null.
			return null;
		}
	}
}
