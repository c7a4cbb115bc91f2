/*
 * Sends one saved crash file when constructed. It loads the report through CrashReportPersister,
 * converts it to JSON, posts it as a "crash" request, and deletes the file only when the server
 * answers 0.
 */
package com.zaldenex.crasheye.sender;

import com.zaldenex.CrashReportPersister;
import com.zaldenex.Crasheye;
import com.zaldenex.CrasheyeCore;
import com.zaldenex.crasheye.collector.ReportData;
import com.zaldenex.crasheye.log.Logger;
import com.zaldenex.crasheye.util.JSONReportBuilder;

import java.io.File;
import java.io.IOException;

public class SendCrashReport {
	private String crashFilePath;

	public SendCrashReport(String crashFilePath) {
		this.crashFilePath = crashFilePath;

		String postJsonData = getPostJsonData();
		int postResult = HttpSenderEx.SendDumpHttpPost("crash", postJsonData);
		switch (postResult) {
		case 0:
			deleteFile();
			Logger.logInfo(Crasheye.LOG_TAG, "Send Crash File and delete success! delete file~");
			break;
		default:
			Logger.logError(Crasheye.LOG_TAG, "Send execute Http Post error!! err:" + postResult);
		}
	}

	/**
	 * If loading or JSON conversion fails, "" is returned, which executeHttpPost does not send.
	 * The post then returns -1 and the file is kept.
	 */
	private String getPostJsonData() {
		String SendContent = "";
		CrashReportPersister persister = new CrashReportPersister(CrasheyeCore.getInstance().getContext());
		ReportData previousCrashReport;

		try {
			Logger.logInfo(Crasheye.LOG_TAG, "Crasheye fileName:" + crashFilePath);
			previousCrashReport = persister.load(crashFilePath);
			SendContent = previousCrashReport.toJSON().toString();
			Logger.logInfo(Crasheye.LOG_TAG, "Send Crash Info :" + SendContent);
		} catch (IOException e) {
			Logger.logError(Crasheye.LOG_TAG, "Crash to Json IOException :", e);
		} catch (JSONReportBuilder.JSONReportException e) {
			Logger.logError(Crasheye.LOG_TAG, "Crash to Json JSONReportException:", e);
		} 

		return SendContent;
	}

	/**
	 * The name is resolved inside the app's files directory, so crashFilePath must be relative to
	 * it for this to delete the loaded file.
	 */
	public void deleteFile() {
		File fileToDelete = new File(CrasheyeCore.getInstance().getContext().getFilesDir(), this.crashFilePath);

		if (!fileToDelete.delete()) {
			Logger.logError(Crasheye.LOG_TAG, "Could not delete report : " + fileToDelete);
		}

	}
}
