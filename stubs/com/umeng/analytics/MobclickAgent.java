package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Umeng analytics SDK (an analytics service, not rebuilt here): each call the
 * game makes is logged under the tag "MobclickAgent" and nothing is sent.
 */
public class MobclickAgent {
	private static final String LOG_TAG = "MobclickAgent";

	public static void updateOnlineConfig(Context context) {
		Log.d(LOG_TAG, "updateOnlineConfig");
	}

	public static void onResume(Context context) {
		Log.d(LOG_TAG, "onResume");
	}

	public static void onPause(Context context) {
		Log.d(LOG_TAG, "onPause");
	}

	public static void onEvent(Context context, String eventId) {
		Log.d(LOG_TAG, "onEvent " + eventId);
	}

	public static void onEvent(Context context, String eventId, String label) {
		Log.d(LOG_TAG, "onEvent " + eventId + " " + label);
	}

	public static void flush(Context context) {
		Log.d(LOG_TAG, "flush");
	}
}
