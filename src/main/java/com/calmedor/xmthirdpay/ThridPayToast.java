/*
 * Logs under its own tag, and shows toasts from any thread by posting a MSG_SHOW_TOAST message
 * that carries the text to MJActivity.handler.
 */
package com.calmedor.xmthirdpay;

import android.os.Message;
import android.util.Log;

import com.calmedor.mj.MJActivity;

public class ThridPayToast {
	public static final String LOG_TAG = "ThridPayToast";

	public static void LogInfo(String msg) {
		Log.i(LOG_TAG, msg);
	}

	// 通过MJActivity.handler在界面上显示提示
	public static void ShowToast(String msg) {
		Message.obtain(MJActivity.handler, MJActivity.MSG_SHOW_TOAST, msg).sendToTarget();
	}
}
