/*
 * Runs MJActivity under Robolectric and checks start-up both online and offline, third-party login
 * and the Wi-Fi MAC. It also covers alert dialogs and their replies to Unity, the APK update
 * download and install, crash report posting, event counting and lifecycle forwarding. Calls to
 * outside parties are observed through the messages each one logs under its own tag, through
 * Robolectric shadows and through a LocalServer.
 */
package com.calmedor.mj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class MJActivityTest {
	/**
	 * Set by start so that finish can tear the activity down. A test that destroys the activity
	 * itself sets it to null.
	 */
	private ActivityController<MJActivity> controller;

	private MJActivity start() {
		controller = Robolectric.buildActivity(MJActivity.class).setup();
		return controller.get();
	}

	@After
	public void finish() {
		// Skipped when no activity was started or a test has already destroyed it.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	/**
	 * Returns every message logged so far under the tag, in order. The pay screen tests use it as
	 * well.
	 */
	public static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	private static void offline() {
		Context context = RuntimeEnvironment.getApplication();
		// Clearing the active network leaves the activity with no connection. It must be called
		// before start.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
	}

	@Test
	public void startsOnlineWithScreenKeptOn() {
		MJActivity activity = start();
		assertTrue(RuntimeEnvironment.getApplication() instanceof MJApp);
		assertTrue((activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// MobclickAgent and SignInSdk calls are recognised by the messages they log.
		assertTrue(logs("MobclickAgent").contains("updateOnlineConfig"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(logs("SignInSdk").contains("initActivity"));
	}

	@Test
	public void offlineStartShowsDialogThatLeavesTheGame() {
		offline();
		MJActivity activity = start();
		// When offline, the third-party SDK is never given the activity.
		assertFalse(logs("SignInSdk").contains("initActivity"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("网络连接错误", shadowOf(dialog).getTitle().toString());
		// The dialog cannot be dismissed, and its positive button leaves the game by starting the
		// home screen.
		assertFalse(shadowOf(dialog).isCancelable());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs whatever the click queued before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent home = shadowOf(activity).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
	}

	@Test
	public void loginReachesUnityAndGivesTheUser() {
		MJActivity activity = start();
		// A successful login reaches Unity as true, and the device id and nickname then give the
		// logged-in user.
		activity.LoginThirdSDK();
		assertTrue(logs("Unity").contains(
				"MainLoop.AndroidCallUnityFuntion({\"function\":\"LoginThirdSDKCallBack\",\"value\":true})"));
		assertEquals("10001", activity.getDeviceID());
		assertEquals("玩家10001", activity.getNickName());
	}

	@Test
	public void failedLoginTellsUnityAndThePlayer() {
		offline();
		MJActivity activity = start();
		activity.LoginThirdSDK();
		assertTrue(logs("Unity").contains(
				"MainLoop.AndroidCallUnityFuntion({\"function\":\"LoginThirdSDKCallBack\",\"value\":false})"));
		// The toast goes through MJActivity.handler, so it appears only after the main looper is
		// idled. The device id is still non-null after a failed login.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("登录失败，请重试", ShadowToast.getTextOfLatestToast());
		assertNotNull(activity.getDeviceID());
	}

	@Test
	public void getMacGivesTheDeviceMacAddress() {
		// The shadow Wi-Fi connection carries a known MAC, which getMac must return unchanged.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress("a4:50:46:12:34:56");
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setConnectionInfo(info);
		assertEquals("a4:50:46:12:34:56", start().getMac());
	}

	@Test
	public void alertsShowAndAnswerUnity() {
		start();
		MJActivity.AlertOK("ok msg");
		// AlertOK shows its text as the message, while AlertErrorExit is titled 错误.
		assertEquals("ok msg", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		MJActivity.AlertErrorExit("fatal");
		assertEquals("错误", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		MJActivity.CommonAlert("sure?");
		// Confirm and cancel on CommonAlert each send their own JavaMessage to the NGUI camera,
		// and these are seen once the looper is idled.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		MJActivity.CommonAlert("sure?");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		List<String> unity = logs("Unity");
		assertTrue(unity.contains("NGUI_Camera.JavaMessage(alertBtn_confirm)"));
		assertTrue(unity.contains("NGUI_Camera.JavaMessage(alertBtn_cancel)"));

		MJActivity.AlertUpdateApk("new version", "http://127.0.0.1:1/newMJGame.apk");
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("更新", update.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// Accepting the update dialog enqueues exactly one download.
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, downloads().getRequestCount());
	}

	private static ShadowDownloadManager downloads() {
		// Gives the shadow of the system DownloadManager, so tests can read and change enqueued
		// requests.
		return shadowOf((DownloadManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.DOWNLOAD_SERVICE));
	}

	@Test
	public void updateDownloadsReportsProgressAndRefusesAForeignArchive() throws Exception {
		MJActivity activity = start();
		activity.UpdateAPK("http://127.0.0.1:1/newMJGame.apk");
		DownloadManager.Request request = downloads().getRequest(0);
		ShadowDownloadManager.ShadowRequest download = shadowOf(request);
		// The APK is saved under the file name from its URL.
		assertEquals("newMJGame.apk", download.getDestination().getLastPathSegment());

		assertEquals(0f, activity.getDownPercent(), 0f);
		// Progress is bytes so far over total size, so 5,000,000 of 20,000,000 gives 0.25, and 150
		// of 100 is held at 1.
		download.setTotalSize(20000000);
		download.setBytesSoFar(5000000);
		// A change notified at CONTENT_URI makes the activity read the new figures.
		activity.getContentResolver().notifyChange(MJActivity.CONTENT_URI, null);
		assertEquals(0.25f, activity.getDownPercent(), 0.0001f);
		download.setTotalSize(100);
		download.setBytesSoFar(150);
		activity.getContentResolver().notifyChange(MJActivity.CONTENT_URI, null);
		assertEquals(1f, activity.getDownPercent(), 0f);

		File apk = new File(download.getDestination().getPath());
		// A failed download must not be installed.
		download.setStatus(DownloadManager.STATUS_FAILED);
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(logs("hejiang").contains("++installAPK++" + apk.getPath()));
		apk.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(apk);
		// A file that is not a signed archive must be rejected with a signature mismatch log, and
		// no installer may start.
		out.write("not an archive signed like this app".getBytes());
		out.close();
		download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(logs("hejiang").contains("++installAPK++ signature mismatch: " + apk.getPath()));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void updateCompletedWhileThePlayerIsAwayInstallsOnceOnReturn() throws Exception {
		MJActivity activity = start();
		MJActivity.AlertUpdateApk("new version", "http://127.0.0.1:1/newMJGame.apk");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDownloadManager.ShadowRequest download = shadowOf(downloads().getRequest(0));
		File apk = new File(download.getDestination().getPath());
		apk.getParentFile().mkdirs();
		new FileOutputStream(apk).close();
		ShadowPackageManager packages = shadowOf(activity.getPackageManager());
		PackageInfo self = packages.getInternalMutablePackageInfo(activity.getPackageName());
		// Giving the app's own package info a signature and registering that same info for the
		// archive makes the two signatures match, so the install check passes.
		self.signatures = new Signature[] { new Signature("0a0b0c") };
		packages.setPackageArchiveInfo(apk.getAbsolutePath(), self);

		// The download completes while the activity is stopped. The installer must start on
		// return, not when the broadcast arrives.
		controller.pause().stop();
		download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		shadowOf(Looper.getMainLooper()).idle();
		controller.restart().resume();

		Intent installer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(apk.getPath(), installer.getData().getPath());
		// A second read finds nothing, so the install starts only once.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void crashReportIsPostedAsFormToTheServer() throws Exception {
		LocalServer server = LocalServer.start();
		try {
			// throwCrashException posts the report to the given URL. The form body holds
			// STACK_TRACE and the message, URL-encoded with spaces as '+'.
			start().throwCrashException(server.url("/report"), "crash from unity");
			LocalServer.Request report = awaitRequest(server);
			assertEquals("POST", report.method);
			assertTrue(report.body.contains("STACK_TRACE="));
			assertTrue(report.body.contains("crash+from+unity"));
		} finally {
			server.stop();
		}
	}

	public static LocalServer.Request awaitRequest(LocalServer server) throws InterruptedException {
		// Waits up to ten seconds for a request. If none arrives, get(0) throws and the calling
		// test fails.
		for (int i = 0; i < 100 && server.requests.isEmpty(); i++) {
			Thread.sleep(100);
		}
		return server.requests.get(0);
	}

	@Test
	public void umengCountSendsPlainOrLabelledEvents() {
		start();
		// Expects one log holding the untrimmed label alone and one holding the id with its label,
		// plus a flush.
		UmengCount.count(7, " 7 ");
		UmengCount.count(7, "win");
		List<String> umeng = logs("MobclickAgent");
		assertTrue(umeng.contains("onEvent  7 "));
		assertTrue(umeng.contains("onEvent 7 win"));
		assertTrue(umeng.contains("flush"));
	}

	@Test
	public void lifecycleReachesUmengAndThirdPay() {
		MJActivity activity = start();
		// Pausing and resuming must reach both MobclickAgent and SignInSdk.
		controller.pause();
		assertTrue(logs("MobclickAgent").contains("onPause"));
		assertTrue(logs("SignInSdk").contains("onPause"));
		controller.resume();
		assertTrue(logs("SignInSdk").contains("onResume"));

		Intent result = new Intent().putExtra("back", 1).putExtra("Out_trade_no", "MJ0001");
		// The activity result extras back and Out_trade_no are logged under the ThridPayToast tag.
		shadowOf(activity).callOnActivityResult(0, Activity.RESULT_OK, result);
		assertTrue(logs("ThridPayToast").contains("back===1  Out_trade_no==MJ0001"));

		// A MSG_SHOW_TOAST message on MJActivity.handler shows its object as a toast once the
		// looper runs.
		MJActivity.handler.obtainMessage(MJActivity.MSG_SHOW_TOAST, "hello").sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("hello", ShadowToast.getTextOfLatestToast());

		controller.pause().stop().destroy();
		// Cleared so that finish does not tear the activity down a second time. Destroying it must
		// make SignInSdk exit.
		controller = null;
		assertTrue(logs("SignInSdk").contains("exit"));
	}
}
