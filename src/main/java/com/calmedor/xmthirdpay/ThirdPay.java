/*
 * Forwards app start, activity start, login and activity lifecycle events to SignInSdk. After a
 * login it stores the user, marks MJActivity as logged in and reports the result to Unity.
 */
package com.calmedor.xmthirdpay;

import com.calmedor.mj.Android2UnityMessageFunctions;
import com.calmedor.mj.MJActivity;
import com.signin.sdk.SignInSdk;

/**
 * 第三方SDK的封装: 初始化、登录及生命周期通知
 */
public class ThirdPay {

	public static void appInit() {
		SignInSdk.init();
	}

	public static void activityInit() {
		SignInSdk.initActivity(MJActivity.getInstance());
	}

	/**
	 * 登录结果保存在ThirdPayConfig中, 并通知Unity
	 */
	public static void thirdLogin() {
		SignInSdk.login(new SignInSdk.LoginListener() {
			@Override
			public void onLoginResult(boolean success, String userId, String nickName) {
				// On failure the stored user stays as it was and the player sees a toast. Unity
				// hears the result either way.
				if (success) {
					ThirdPayConfig.setUser(userId, nickName);
					MJActivity.isLoginXimi = true;
				} else {
					ThridPayToast.ShowToast("登录失败，请重试");
				}
				Android2UnityMessageFunctions.ThirdLoginResult(success);
			}
		});
	}

	public static void OnResume() {
		SignInSdk.onResume();
	}

	public static void onPause() {
		SignInSdk.onPause();
	}

	public static void exit() {
		SignInSdk.exit();
	}
}
