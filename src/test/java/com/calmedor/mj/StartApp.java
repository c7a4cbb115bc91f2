package com.calmedor.mj;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import com.calmedor.generalpay.GenneralPaySelectActivity;
import com.calmedor.generalpay.GenneralPaySelectActivityTest;
import com.calmedor.generalpay.aipay.AlipayConfig;
import com.calmedor.generalpay.wechatqrpay.WeChatQrPayConfig;

import com.zaldenex.CrasheyeCore;
import com.zaldenex.crasheye.exception.ErrorReporter;
import com.zaldenex.crasheye.sender.SendCrashReport;
import com.zaldenex.crasheye.sender.SendSessionReport;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as Android does (MJApp from the manifest, then MJActivity) and plays Unity's part.
 * Not part of the test run: mvn -q test -Dtest=StartApp#app
 * The pay screen, opened as Unity opens it while MJActivity runs, with the pay stand-ins running:
 * mvn -q test -Dtest=StartApp#pay -Dprice=6 -DorderId=MJ0001 -Dbutton=alipay (or wechat)
 * The crash library, used as the game uses it, against the local collection server:
 * mvn -q test -Dtest=StartApp#crash
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void app() {
		// setup() takes the activity through create, start and resume, as launching the app would.
		MJActivity activity = Robolectric.buildActivity(MJActivity.class).setup().get();
		activity.LoginThirdSDK();
		System.out.println("getDeviceID() = " + activity.getDeviceID());
		System.out.println("getNickName() = " + activity.getNickName());
		System.out.println("getMac() = " + activity.getMac());
		UmengCount.count(3, "3");
		UmengCount.count(3, "win");
		MJActivity.CommonAlert("再来一局?");
		// idle() below runs what this click posted to the main looper, so its messages are logged
		// before printUnity reads them.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		printUnity();
	}

	@Test
	public void pay() throws Exception {
		LocalServer server = LocalServer.start();
		AlipayConfig.gatewayUrl = server.url("/gateway.do");
		WeChatQrPayConfig.unifiedOrderUrl = server.url("/pay/unifiedorder");
		MJActivity activity = Robolectric.buildActivity(MJActivity.class).setup().get();
		// Any other value of button, or none at all, selects Alipay.
		boolean wechat = "wechat".equals(System.getProperty("button"));
		GenneralPaySelectActivity pay = GenneralPaySelectActivityTest.pay(
				Integer.parseInt(System.getProperty("price", "6")), System.getProperty("orderId", "MJ0001"),
				wechat ? R.id.wechatpay_button : R.id.alipay_button);
		System.out.println("Sent to the pay stand-in: " + server.requests);
		System.out.println("Pay screen closed: " + pay.isFinishing());
		if (wechat) {
			System.out.println("QR code PNG: " + activity.getExternalFilesDir(null) + "/qr_code.png");
		}
		printUnity();
		server.stop();
	}

	@Test
	public void crash() throws Exception {
		LocalServer server = LocalServer.start();
		CrasheyeCore.getInstance().init(RuntimeEnvironment.getApplication(), "mj-app-key", server.address());
		ErrorReporter reporter = new ErrorReporter();
		reporter.leaveBreadcrumb("enter_room");
		reporter.putExtraData("room", "1024");
		reporter.handleScriptException("NullReferenceException: card is null", "Game.Deal()");
		// With true the report is stored as ErrorReporter.unityCrashFile, which is the file the
		// next line uploads.
		reporter.handleUnityNDKException("SIGSEGV", "libunity.so 0x1234", true);
		new SendCrashReport(ErrorReporter.unityCrashFile);
		new SendSessionReport();
		// The uploads are not waited on, so they get a second to reach the server before the
		// requests are printed.
		Thread.sleep(1000);
		for (LocalServer.Request request : server.requests) {
			System.out.println(request.path + ": " + request.body);
		}
		server.stop();
	}

	static void printUnity() {
		System.out.println("Reached Unity:");
		for (String message : MJActivityTest.logs("Unity")) {
			System.out.println("  " + message);
		}
	}
}
