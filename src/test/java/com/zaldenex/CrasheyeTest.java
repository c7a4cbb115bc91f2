/*
 * Tests the crash library end to end against LocalServer. The @Before method starts a fresh server
 * and inits CrasheyeCore with its TLS address. It then waits for the start-up session upload and
 * only then creates the ErrorReporter. Each test triggers reports and checks one of two places:
 * the files kept in the app's private files directory, read back through CrashReportPersister, or
 * the bodies the server recorded in server.requests. @After puts the default uncaught-exception
 * handler back and stops the server, so each test starts with no requests recorded.
 */
package com.zaldenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.calmedor.mj.MJActivityTest;
import com.zaldenex.crasheye.collector.ReportData;
import com.zaldenex.crasheye.exception.ErrorReporter;
import com.zaldenex.crasheye.sender.SendCrashReport;
import com.zaldenex.crasheye.sender.SendSessionReport;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrasheyeTest {
	private final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
	private Context context;
	private LocalServer server;
	private ErrorReporter reporter;

	/** The game's part: start the library against the collection server, then create the reporter. */
	@Before
	public void startLibrary() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = LocalServer.start();
		CrasheyeCore.getInstance().init(context, "mj-app-key", server.address());
		// Waiting here means the session sent by init is done before any test counts /session
		// requests or .sessionfile files.
		awaitSessionSent(1);
		reporter = new ErrorReporter();
	}

	@After
	public void stop() {
		Thread.setDefaultUncaughtExceptionHandler(previousHandler);
		server.stop();
	}

	/**
	 * Polls up to 100 times at 50 ms (about 5 s), rebuilding the list on each pass. It returns
	 * whatever matched even if fewer than count, so callers assert the size themselves. Copying
	 * through the ArrayList constructor takes a snapshot while server threads may still be adding
	 * requests.
	 */
	private List<JSONObject> await(String path, int count) throws Exception {
		List<JSONObject> reports = new ArrayList<JSONObject>();
		for (int i = 0; i < 100; i++) {
			reports.clear();
			for (LocalServer.Request request : new ArrayList<LocalServer.Request>(server.requests)) {
				if (request.path.equals(path)) {
					// Each body on this path must parse as JSON, or the JSONException fails the
					// test.
					reports.add(new JSONObject(request.body));
				}
			}
			if (reports.size() >= count) {
				break;
			}
			Thread.sleep(50);
		}
		return reports;
	}

	/** The start's sending thread is done once the session's reply was read. */
	private static void awaitSessionSent(int count) throws InterruptedException {
		// Same 5 s bound as await. It counts every "Send Session Success!" line logged under the
		// tag and gives up silently on timeout, so the caller passes the total it expects: 1 after
		// the first init, 2 after a second.
		for (int i = 0; i < 100 && Collections.frequency(MJActivityTest.logs(Crasheye.LOG_TAG),
				"Send Session Success!") < count; i++) {
			Thread.sleep(50);
		}
	}

	/**
	 * Matches by suffix against the names in the app's private files directory, where the library
	 * keeps .stacktrace and .sessionfile reports.
	 */
	private List<String> stored(String suffix) {
		List<String> files = new ArrayList<String>();
		for (String name : context.fileList()) {
			if (name.endsWith(suffix)) {
				files.add(name);
			}
		}
		return files;
	}

	private ReportData load(String fileName) throws Exception {
		return new CrashReportPersister(context).load(fileName);
	}

	@Test
	public void startSendsTheSessionWithDeviceAndAppFacts() throws Exception {
		JSONObject session = await("/session", 1).get(0);
		assertEquals("com.calmedor.mj", session.getString("packagename"));
		assertEquals("1.0", session.getString("appversionname"));
		assertEquals("麻将", session.getString("appname"));
		assertEquals("android", session.getString("platform"));
		assertTrue(CrasheyeCore.getInstance().getAppKeyValid());

		// LocalServer replies appkeyvalid false when the appkey query value is empty. The test
		// waits for this second session before checking that the flag turned false.
		CrasheyeCore.getInstance().init(context, "", server.address());
		awaitSessionSent(2);
		assertFalse(CrasheyeCore.getInstance().getAppKeyValid());
	}

	@Test
	public void uncaughtExceptionIsStoredThenHandedToTheDefaultHandler() throws Exception {
		final List<Throwable> reachedDefault = new ArrayList<Throwable>();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			// Android's default handler ends the process and never returns; this one stops the thread.
			public void uncaughtException(Thread t, Throwable e) {
				reachedDefault.add(e);
				throw new ThreadDeath();
			}
		});
		new ErrorReporter();
		Thread game = new Thread() {
			public void run() {
				throw new IllegalStateException("java crash");
			}
		};
		game.start();
		game.join();
		// join() returns only after the handler chain ran on the game thread, so the stored
		// .stacktrace file is already there to be loaded.
		assertEquals("java crash", reachedDefault.get(0).getMessage());
		ReportData report = load(stored(".stacktrace").get(0));
		assertTrue(report.get(ReportField.crash).contains("java.lang.IllegalStateException: java crash"));
		assertEquals("java", report.get(ReportField.dumptype));
	}

	@Test
	public void nativeAndUnityNativeCrashesAreStored() throws Exception {
		File dump = new File(context.getFilesDir(), "native.dmp");
		FileOutputStream out = new FileOutputStream(dump);
		out.write(new byte[] { 1, 2, 3, 4 });
		out.close();
		reporter.handleNDKException(dump.getPath(), true);
		// With the flag true the dump is deleted and its bytes are kept Base64 encoded in the
		// crash text. For example, bytes 1,2,3,4 become "AQIDBA==".
		assertFalse(dump.exists());
		ReportData ndk = load(ErrorReporter.unityCrashFile);
		assertEquals("ndk", ndk.get(ReportField.dumptype));
		assertTrue(ndk.get(ReportField.crash).contains("file=" + Base64.encodeToString(new byte[] { 1, 2, 3, 4 }, Base64.NO_WRAP)));

		// Stored with the flag false, this report goes under a name other than unityCrashFile.
		// Together with the NDK report that makes two .stacktrace files.
		reporter.handleUnityNDKException("SIGSEGV", "libunity.so\n0x1234", false);
		assertEquals(2, stored(".stacktrace").size());
		for (String name : stored(".stacktrace")) {
			if (!name.equals(ErrorReporter.unityCrashFile)) {
				ReportData unity = load(name);
				assertEquals("unityndk", unity.get(ReportField.dumptype));
				// The stack's newline is stored escaped as a backslash followed by n.
				assertTrue(unity.get(ReportField.crash).contains("error=SIGSEGV\nstack=libunity.so\\n0x1234"));
			}
		}
	}

	@Test
	public void scriptExceptionIsPostedOnceInTenMinutes() throws Exception {
		reporter.leaveBreadcrumb("enter_room");
		reporter.putExtraData("room", "1024");
		reporter.handleScriptException("NullReferenceException", "Game.Deal()");
		JSONObject crash = await("/crash", 1).get(0);
		assertEquals("script", crash.getString("dumptype"));
		assertEquals("NullReferenceException", crash.getJSONObject("crash").getString("error"));
		assertEquals("Game.Deal()", crash.getJSONObject("crash").getString("stack"));
		assertTrue(crash.getJSONObject("operator").has("enter_room"));
		assertEquals("1024", crash.getJSONObject("extradata").getString("room"));

		reporter.handleScriptException("NullReferenceException", "Game.Deal()");
		reporter.handleScriptException("IndexOutOfRangeException", "Game.Deal()");
		// Asking for 3 runs the whole 5 s poll and returns 2. The repeated NullReferenceException
		// was not posted again, while the different IndexOutOfRangeException was.
		assertEquals(2, await("/crash", 3).size());
		assertEquals("IndexOutOfRangeException", await("/crash", 2).get(1).getJSONObject("crash").getString("error"));
	}

	@Test
	public void extraDataAndTenBreadcrumbsGoIntoTheNextReport() throws Exception {
		reporter.putExtraData("room", "1024");
		reporter.putExtraData("seat", "east");
		reporter.putExtraData("gone", "x");
		assertEquals("x", reporter.removeCustomData("gone"));
		assertEquals("east", reporter.getCustomData("seat"));
		for (int i = 0; i < 12; i++) {
			reporter.leaveBreadcrumb("step" + i);
		}
		reporter.handleUnityNDKException("error", "stack", true);
		JSONObject report = load(ErrorReporter.unityCrashFile).toJSON();
		// "gone" was removed, so only room and seat remain.
		assertEquals(2, report.getJSONObject("extradata").length());
		assertEquals("east", report.getJSONObject("extradata").getString("seat"));
		// Twelve breadcrumbs step0..step11 were left; only the last ten are kept, so step0 and
		// step1 are dropped.
		assertEquals(10, report.getJSONObject("operator").length());
		assertFalse(report.getJSONObject("operator").has("step1"));
		assertTrue(report.getJSONObject("operator").has("step11"));

		reporter.cleanCustonData();
		reporter.handleUnityNDKException("error", "stack", true);
		// cleanCustonData empties the extra data, so the next report carries none.
		assertEquals(0, load(ErrorReporter.unityCrashFile).toJSON().getJSONObject("extradata").length());
	}

	@Test
	public void storedCrashIsUploadedAndDeleted() throws Exception {
		reporter.handleUnityNDKException("SIGABRT", "stack", true);
		new SendCrashReport(ErrorReporter.unityCrashFile);
		assertEquals("SIGABRT", await("/crash", 1).get(0).getJSONObject("crash").getString("error"));
		assertTrue(stored(".stacktrace").isEmpty());
	}

	@Test
	public void sessionIsSavedWhileTheServerIsDownAndResentLater() throws Exception {
		// With the server down the session upload fails and the session is saved as
		// <appStartTime>.sessionfile.
		server.stop();
		new SendSessionReport();
		String sessionFile = CrasheyeCore.getInstance().getAppStartTime() + ".sessionfile";
		assertEquals(sessionFile, stored(".sessionfile").get(0));

		server = LocalServer.start();
		// The new server listens on a new port. The re-init sends its own session and the saved
		// one, giving two /session requests, after which the saved file is removed.
		CrasheyeCore.getInstance().init(context, "mj-app-key", server.address());
		awaitSessionSent(2);
		assertEquals(2, await("/session", 2).size());
		assertEquals("com.calmedor.mj", await("/session", 2).get(0).getString("packagename"));
		assertTrue(stored(".sessionfile").isEmpty());
	}
}
