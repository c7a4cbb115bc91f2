/*
 * Keeps the crash library's process-wide settings in one eagerly created singleton. init records
 * the application context, key, host and start time and creates Config. The getters serve these
 * values to the rest of the library, and Config builds the dump path from the stored context. A
 * worker thread started by init hands each leftover .stacktrace and .sessionfile in the files dir
 * to a sender, then creates one sender for the current session.
 */
package com.zaldenex;

import android.content.Context;

import com.zaldenex.crasheye.log.Logger;
import com.zaldenex.crasheye.sender.SendCrashReport;
import com.zaldenex.crasheye.sender.SendSessionReport;

import java.io.File;

/**
 * The library's state. The game starts it once with init, before it creates the ErrorReporter.
 */
public final class CrasheyeCore {
	private static final String SDK_VERSION = "1.0.0";
	private static final CrasheyeCore instance = new CrasheyeCore();

	/**
	 * The application context is kept so that the singleton never holds on to an Activity.
	 */
	private Context context;
	private String appKey = "";
	private String hostPath = "";
	private String channelID = "";
	private long appStartTime;
	private String dumpType = "";
	private boolean appKeyValid = false;
	private Config config;

	/**
	 * native崩溃的dump文件位置(应用的files目录)
	 */
	public class Config {
		/**
		 * Reads the outer context on each call, so it works only after init. It gives crash.dmp
		 * under the app's files dir.
		 */
		public String crashDumpFile() {
			return new File(context.getFilesDir(), "crash.dmp").getPath();
		}
	}

	public static CrasheyeCore getInstance() {
		return instance;
	}

	/**
	 * 初始化: hostPath是收集服务器的 host:port。之前留下的崩溃报告和会话文件, 以及本次的会话报告,
	 * 在新线程中发送。
	 */
	public void init(Context context, String appKey, String hostPath) {
		this.context = context.getApplicationContext();
		this.appKey = appKey;
		this.hostPath = hostPath;
		this.appStartTime = System.currentTimeMillis();
		this.config = new Config();
		Logger.logInfo(Crasheye.LOG_TAG, "init appKey=" + appKey + " host=" + hostPath);

		new Thread() {
			public void run() {
				// Stacktrace files are passed by name and session files as a File under the files
				// dir. Other names are ignored.
				for (String fileName : CrasheyeCore.this.context.fileList()) {
					if (fileName.endsWith(".stacktrace")) {
						new SendCrashReport(fileName);
					} else if (fileName.endsWith(".sessionfile")) {
						new SendSessionReport(new File(CrasheyeCore.this.context.getFilesDir(), fileName));
					}
				}
				// Created after the loop, so older reports are handed over before the current
				// session's report.
				new SendSessionReport();
			}
		}.start();
	}

	public Context getContext() {
		return context;
	}

	public String getAppKey() {
		return appKey;
	}

	public String getHostPath() {
		return hostPath;
	}

	public String getChannelID() {
		return channelID;
	}

	public long getAppStartTime() {
		return appStartTime;
	}

	public String versionForSDK() {
		return SDK_VERSION;
	}

	public String getDumpType() {
		return dumpType;
	}

	public void setDumpType(String dumpType) {
		this.dumpType = dumpType;
	}

	public boolean getAppKeyValid() {
		return appKeyValid;
	}

	public void setAppKeyValid(boolean appKeyValid) {
		this.appKeyValid = appKeyValid;
	}

	public Config getConfig() {
		return config;
	}
}
