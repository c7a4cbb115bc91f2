/*
 * Holds the twenty report fields that make up a session report, running from channel and start
 * time through device, locale and network details to the session id.
 */
package com.zaldenex;

public final class CrasheyeConstants {

	/**
	 * 会话报告上报的字段: InitInfo收集的应用和设备信息
	 */
	public static final ReportField[] DEFAULT_SESSION_REPORT_FIELDS = {
		ReportField.channel, ReportField.appstarttime, ReportField.appversioncode,
		ReportField.appversionname, ReportField.appname, ReportField.packagename,
		ReportField.netstatus, ReportField.device, ReportField.devicename, ReportField.osversion,
		ReportField.rooted, ReportField.uuid, ReportField.screensize, ReportField.useridentifier,
		ReportField.platform, ReportField.locale, ReportField.handled, ReportField.sdkversion,
		ReportField.connection, ReportField.sessionid };
}
