/*
 * Catches uncaught Java exceptions and also takes native, Unity native and Unity script errors,
 * turning each into a ReportData through one shared ReportDataFactory. Each path resets the
 * factory with InitCrashDataInfo, fills it, then reads getReportData, and these steps must run in
 * that order for each report. Java, native and Unity native reports are written to a .stacktrace
 * file through CrashReportPersister. Script errors pass a ten-minute repeat check and are posted
 * at once. Only the Java path then hands the exception to the previously installed handler and
 * ends the process.
 */
package com.zaldenex.crasheye.exception;

import android.app.Activity;

import com.zaldenex.CrashReportPersister;
import com.zaldenex.Crasheye;
import com.zaldenex.CrasheyeCore;
import com.zaldenex.ReportField;
import com.zaldenex.crasheye.collector.ReportData;
import com.zaldenex.crasheye.collector.ReportDataFactory;
import com.zaldenex.crasheye.log.Logger;
import com.zaldenex.crasheye.sender.HttpSenderEx;
import com.zaldenex.crasheye.util.JSONReportBuilder;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ErrorReporter implements Thread.UncaughtExceptionHandler {
	/**
	 * Computed once, when the class loads, from the current time in milliseconds, so every call
	 * passing useFixName in one process uses this same file name.
	 */
	public static final String unityCrashFile = Calendar.getInstance().getTimeInMillis() + ".stacktrace";
	private transient Activity lastActivityCreated;
	private long lastPostTime = Calendar.getInstance().getTimeInMillis();
	private int scriptPostCount = 0;
	private HashMap<String,Long> scriptSaveList = new HashMap<String,Long>();
	
	private final ReportDataFactory reportDataFactory = new ReportDataFactory();
	private final Thread.UncaughtExceptionHandler mDfltExceptionHandler;

	private Thread brokenThread; 
	private Throwable unhandledThrowable;

	/**
	 * Posts one script report as a "crash" request; the result code is not read, so a failed post
	 * is neither retried nor saved.
	 */
	class HttpPostRunnable implements Runnable {
		public String postData = null;

		public HttpPostRunnable(String data) {
			postData = data;
		}

		@Override
		public void run() {
			if (postData != null) {
				HttpSenderEx.SendDumpHttpPost("crash", postData);
			}
		}
	}

	/**
	 * The previous default handler must be read before this object replaces it; swapping the two
	 * steps would store this handler as its own fallback.
	 */
	public ErrorReporter() {
		mDfltExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * The thread and throwable are kept for endApplication; if building or saving the report
	 * throws, the catch hands the original pair to the earlier handler instead.
	 */
	public void uncaughtException(Thread t, Throwable e) {
		try {
			CrasheyeCore crasheye = CrasheyeCore.getInstance();
			crasheye.setDumpType("java");
			this.brokenThread = t;
			this.unhandledThrowable = e;

			Logger.logInfo(Crasheye.LOG_TAG, "KGDump caught a "
					+ e.getClass().getSimpleName() + " exception for "
					+ crasheye.getContext().getPackageName() + ". Building report.");
			handleException(e);
		} catch (Throwable fatal) {
			if (mDfltExceptionHandler != null) {
				mDfltExceptionHandler.uncaughtException(t, e);
			}
		}
	}

	/**
	 * The report is stored only while the app key is marked valid, a flag HttpSenderEx sets from
	 * server replies, but the process ends either way.
	 */
	private void handleException(Throwable e) {
		Logger.logInfo(Crasheye.LOG_TAG, "handleException int....");
		Throwable throwable;
		if(e != null){
			throwable = e;
		}else{
			throwable = new Exception("Report requested by developer");
		}
		
		// 生成崩溃报告的整体信息报告
		Logger.logInfo(Crasheye.LOG_TAG, "crashReportData start....");
		reportDataFactory.InitCrashDataInfo();
		reportDataFactory.getCrashDataInfo(throwable);
		ReportData crashReportData = reportDataFactory.getReportData();
		Logger.logInfo(Crasheye.LOG_TAG, "crashReportData end....");

		// 对生成的报告进行存储
		if (CrasheyeCore.getInstance().getAppKeyValid()) {
			Logger.logInfo(Crasheye.LOG_TAG, "saveCrashReportFile start....");
			final String reportFileName = getReportFileName();
			saveCrashReportFile(reportFileName, crashReportData);
			Logger.logInfo(Crasheye.LOG_TAG, "saveCrashReportFile end....");
		}else{
			Logger.logError(Crasheye.LOG_TAG, "this app key Invalid, so not save the dump file!!! AppKeyValue:" + String.valueOf(CrasheyeCore.getInstance().getAppKeyValid()));
		}
		
		// 结束程序
		endApplication();
	}

	/**
	 * The dump file is not parsed: its contents, as StreamDmpFile reads them, go into the crash
	 * field as text, so contents "X" give "stack=\nfile=X\n". A missing file logs and returns with
	 * nothing saved. Unlike handleException, no app key check is made and the process keeps
	 * running.
	 */
	public void handleNDKException(String dumpPath, Boolean useFixName) {
		File file = new File(dumpPath);
		if (!file.exists()) {
			Logger.logError(Crasheye.LOG_TAG, "File Not Exists!");
			return;
		}

		reportDataFactory.InitCrashDataInfo();
		ReportData crashReportData = reportDataFactory.getReportData();
		crashReportData.put(ReportField.dumptype, "ndk");
		final StringBuilder crashBuilder = new StringBuilder();
		crashBuilder.append(ReportField.stack).append("=").append("").append("\n");
		String streamDmp = ReportDataFactory.StreamDmpFile(dumpPath);
		if (streamDmp.equals("")) {
			crashBuilder.append("file").append("=").append("").append("\n");
		} else {
			crashBuilder.append("file").append("=").append(streamDmp)
					.append("\n");
		}

		crashReportData.put(ReportField.crash, crashBuilder.toString());
		
		final String reportFileName;
		if(useFixName){
			reportFileName = unityCrashFile;
		}else{
			reportFileName = getReportFileName();
		}
		
		saveCrashReportFile(reportFileName, crashReportData);
	}

	/**
	 * Builds the report from caller-given error text and stack instead of a Throwable; like the
	 * native path it skips the app key check and does not end the process.
	 */
	public void handleUnityNDKException(String errException, String errStack, Boolean useFixName) {
		Logger.logInfo(Crasheye.LOG_TAG,"handleException(String errString, String errStack) int....");

		// 生成崩溃报告的整体信息报告
		Logger.logInfo(Crasheye.LOG_TAG, "crashReportData start....");
		reportDataFactory.InitCrashDataInfo();
		reportDataFactory.getCrashDataInfo(errException, errStack);
		ReportData crashReportData = reportDataFactory.getReportData();
		crashReportData.put(ReportField.dumptype, "unityndk");

		// 对生成的报告进行存储
		final String reportFileName;
		if(useFixName){
			 reportFileName = unityCrashFile;
		}else{
			reportFileName = getReportFileName();
		}
				
		saveCrashReportFile(reportFileName, crashReportData);
	}

	/**
	 * Only the first sighting of an exception text plus stack within ten minutes gets through, and
	 * that report is posted at once without touching disk. If JSON building fails, the report is
	 * dropped but the message already counts as sent.
	 */
	public void handleScriptException(String errException, String errStack) {		
		if(isSendReoprt(errException + errStack)){
			// 生成崩溃报告的整体信息报告
			Logger.logInfo(Crasheye.LOG_TAG, "crashReportData start....");
			reportDataFactory.InitCrashDataInfo();
			reportDataFactory.getCrashDataInfo(errException, errStack);
			ReportData crashReportData = reportDataFactory.getReportData();
			crashReportData.put(ReportField.dumptype, "script");
	
			String scriptJsonData;
			try {
				scriptJsonData = crashReportData.toJSON().toString();
				Logger.logInfo(Crasheye.LOG_TAG, "Send Unity Script JsonData = "
						+ scriptJsonData);
			} catch (JSONReportBuilder.JSONReportException e) {
				Logger.logInfo(Crasheye.LOG_TAG, "crash report to json is fail "
						+ e.toString());
				return;
			}
	
			Thread t = new Thread(new HttpPostRunnable(scriptJsonData));
			t.setPriority(Thread.MAX_PRIORITY);
			t.start();
		}
	}

	public String putExtraData(final String key, final String value){
		return reportDataFactory.putExtraData(key, value);
	}
	
	public String removeCustomData(final String key){
		return reportDataFactory.removeExtraData(key);
	}
	
	public void cleanCustonData(){
		reportDataFactory.cleanExtraData();
	}
	
	public String getCustomData(final String key){
		return reportDataFactory.getExtraData(key);
	}

	public void leaveBreadcrumb(final String breadcrumb){
		reportDataFactory.leaveBreadcrumb(breadcrumb);
	}
	
	/**
	 * A time of 1500 ms gives "1500.stacktrace"; two reports in the same millisecond get the same
	 * name.
	 */
	private String getReportFileName(){
		Calendar cal = Calendar.getInstance();  
		long timestamp = cal.getTimeInMillis();
		return timestamp + ".stacktrace";
	}

	/**
	 * Write errors are logged and swallowed, so the Java crash path still reaches endApplication.
	 */
	private void saveCrashReportFile(final String fileName,
			final ReportData crashData) {
		try {
			Logger.logInfo(Crasheye.LOG_TAG, "Writing crash report file " + fileName
					+ ".");

			final CrashReportPersister persister = new CrashReportPersister(CrasheyeCore.getInstance().getContext());
			persister.store(crashData, fileName);

		} catch (Exception e) {
			Logger.logError(Crasheye.LOG_TAG,
					"An error occurred while writing the report file...", e);
		}
	}

	/**
	 * System.exit(10) is a second way out should killProcess not end the process first.
	 */
	private void endApplication() {
		mDfltExceptionHandler.uncaughtException(brokenThread,
				unhandledThrowable);
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(10);
	}
	
	// 同一脚本异常10分钟内只上报一次
	private boolean isSendReoprt(String exceptionMessage){
		// Messages are keyed by MD5 hex digest with the time last sent. A known key answers true
		// only when that time is at least 600000 ms old, and then resets it. An unknown key is
		// stored with the current time and answers true. Example: sent at t, the same text gives
		// false at t+300000 and true at t+600000.
		boolean isSendReport = false;
		
		if(exceptionMessage.equals("") || exceptionMessage == null){
			return isSendReport;
		}
		
		Iterator<Map.Entry<String, Long>> iter = scriptSaveList.entrySet().iterator(); 
		String md5DigestKey = md5Digest(exceptionMessage);
		// Entries older than ten minutes are removed during the scan. The scan stops at a match,
		// so entries after it wait for a later call.
		while (iter.hasNext()) { 
		    Map.Entry<String, Long> entry = iter.next(); 
		    String key = entry.getKey(); 
		    Long val = entry.getValue(); 
		    if(key.equals(md5DigestKey)){
					// 只在再次上报时刷新时间
					if(Calendar.getInstance().getTimeInMillis() - val.longValue() >= 10 * 60 * 1000){
				    	scriptSaveList.remove(key);
				    	scriptSaveList.put(md5DigestKey, Calendar.getInstance().getTimeInMillis());
						isSendReport = true;
					}
					return isSendReport;
		    }else{
		    		if((Calendar.getInstance().getTimeInMillis() - val.longValue()) >= 10 * 60 * 1000){
				    	iter.remove();
		    		}
		    }
		} 
		
		scriptSaveList.put(md5DigestKey, Calendar.getInstance().getTimeInMillis());
		return true;
	}

	/**
	 * Each signed byte is moved into 0 to 255 and written as two lowercase hex digits, so -1 gives
	 * "ff" and 10 gives "0a", 32 characters in all. Without MD5 the result is empty and every
	 * message shares one key.
	 */
	private String md5Digest(String digestValue){
		String md5Result = "";
		try {
			MessageDigest md =MessageDigest.getInstance("MD5");
			byte[] b = md.digest(digestValue.getBytes());
			int i;
			StringBuffer sb = new StringBuffer();
			for (int offset = 0; offset < b.length; offset++) {
				i = b[offset];
				if (i < 0)
					i += 256;
				if (i < 16)
					sb.append("0");
				sb.append(Integer.toHexString(i));
			}
			md5Result = sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return md5Result;
	}

}
