/*
 * Reports a session to the server as a "session" request. The no-argument constructor builds the
 * report now from DEFAULT_SESSION_REPORT_FIELDS. If the post does not return 0, it saves the JSON
 * as "<app start time>.sessionfile" in private app storage. The File constructor reads such a file
 * back, posts it, and deletes it on success.
 */
package com.zaldenex.crasheye.sender;

import android.content.Context;

import com.zaldenex.Crasheye;
import com.zaldenex.CrasheyeConstants;
import com.zaldenex.CrasheyeCore;
import com.zaldenex.ReportField;
import com.zaldenex.crasheye.collector.ReportData;
import com.zaldenex.crasheye.collector.ReportDataFactory;
import com.zaldenex.crasheye.log.Logger;
import com.zaldenex.crasheye.util.JSONReportBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class SendSessionReport {

	public SendSessionReport() {
		String postJsonData = getPostJsonData();
		int postResult = HttpSenderEx.SendDumpHttpPost("session", postJsonData);
		switch (postResult) {
		case 0:
			Logger.logInfo(Crasheye.LOG_TAG, "Send Session Success!");
			break;
		default:
			// MODE_PRIVATE replaces any file of the same name, so a second failure with the same
			// start time overwrites the first saved copy.
			try {
				String fileName = String.valueOf(CrasheyeCore.getInstance()
						.getAppStartTime()) + ".sessionfile";

				FileOutputStream outputStream = CrasheyeCore.getInstance()
						.getContext()
						.openFileOutput(fileName,
								Context.MODE_PRIVATE);
				try {
					outputStream.write(postJsonData.getBytes());
					outputStream.flush();
				} finally {
					outputStream.close();
				}
				Logger.logInfo(Crasheye.LOG_TAG, "Save Session File success:" + fileName);
			} catch (FileNotFoundException e) {
				Logger.logError(Crasheye.LOG_TAG, "Save Session File err:", e);
			} catch (IOException e) {
				Logger.logError(Crasheye.LOG_TAG, "Save Session File err:", e);
			}
		}
	}

	/**
	 * If the file cannot be read nothing is posted; on any result but 0 the file stays for a later
	 * call.
	 */
	public SendSessionReport(File fileName) {

		String postJsonData = "";
		try {
			InputStreamReader inStream = new InputStreamReader(new FileInputStream(fileName));
			BufferedReader bfReader = new BufferedReader(inStream);
			String tempContent = "";
			try {
				// Line breaks are dropped as lines are joined.
				while ((tempContent = bfReader.readLine()) != null)
					postJsonData = postJsonData + tempContent;
			} finally {
				bfReader.close();
			}
		} catch (IOException e) {
			Logger.logError(Crasheye.LOG_TAG, "Reader session file is Error:", e);
			return;
		}

		int postResult = HttpSenderEx.SendDumpHttpPost("session", postJsonData);
		switch (postResult) {
		case 0:
			if (!fileName.delete()) {
				Logger.logError(Crasheye.LOG_TAG, "Could not delete session report : " + fileName);
			}
			break;
		default:

		}

		return;
	}

	private String getPostJsonData() {
		ReportData crashReportData = getSessionInfo();
		String crashToString = "";

		try {
			crashToString = crashReportData.toJSON().toString();
			Logger.logInfo(Crasheye.LOG_TAG, "Send Session Info :" + crashToString);
		} catch (JSONReportBuilder.JSONReportException e) {
			Logger.logError(Crasheye.LOG_TAG, "Send Session Report Crash toJSON error!",e);
		}

		return crashToString;
	}

	/**
	 * Copies only the session fields from a fresh factory's data into a new ReportData, leaving
	 * other collected fields out. InitCrashDataInfo is not called here.
	 */
	private ReportData getSessionInfo() {
		ReportDataFactory reportDataFactory = new ReportDataFactory();
		final ReportData crashReportData = reportDataFactory.getReportData();
		final ReportField[] fields = CrasheyeConstants.DEFAULT_SESSION_REPORT_FIELDS;
		final ReportData buildCrashReportData = new ReportData();
		
		for (ReportField field : fields) {
			buildCrashReportData.put(field, crashReportData.get(field));
		}

		return buildCrashReportData;
	}
}
