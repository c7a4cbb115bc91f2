package com.calmedor.mj;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as Android does (MJApp from the manifest, then MJActivity) and plays Unity's part.
 * Not part of the test run: mvn -q test -Dtest=StartApp#app
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void app() {
		MJActivity activity = Robolectric.buildActivity(MJActivity.class).setup().get();
		activity.LoginThirdSDK();
		System.out.println("getDeviceID() = " + activity.getDeviceID());
		System.out.println("getNickName() = " + activity.getNickName());
		System.out.println("getMac() = " + activity.getMac());
		UmengCount.count(3, "3");
		UmengCount.count(3, "win");
		MJActivity.CommonAlert("再来一局?");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		printUnity();
	}

	static void printUnity() {
		System.out.println("Reached Unity:");
		for (String message : MJActivityTest.logs("Unity")) {
			System.out.println("  " + message);
		}
	}
}
