package com.signin.sdk;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the third-party sign-in SDK that ThirdPay wraps (a sign-in service, not rebuilt
 * here). A login answers the account below, and fails until an activity has been initialised, as
 * when the game started offline.
 */
public class SignInSdk {
	private static final String LOG_TAG = "SignInSdk";

	public interface LoginListener {
		void onLoginResult(boolean success, String userId, String nickName);
	}

	/** The account a login answers with. */
	public static String userId = "10001";
	public static String nickName = "玩家10001";

	private static Activity activity;

	public static void init() {
		activity = null;
		Log.d(LOG_TAG, "init");
	}

	public static void initActivity(Activity gameActivity) {
		activity = gameActivity;
		Log.d(LOG_TAG, "initActivity");
	}

	public static void login(LoginListener listener) {
		Log.d(LOG_TAG, "login");
		if (activity == null) {
			listener.onLoginResult(false, null, null);
		} else {
			listener.onLoginResult(true, userId, nickName);
		}
	}

	public static void onResume() {
		Log.d(LOG_TAG, "onResume");
	}

	public static void onPause() {
		Log.d(LOG_TAG, "onPause");
	}

	public static void exit() {
		activity = null;
		Log.d(LOG_TAG, "exit");
	}
}
