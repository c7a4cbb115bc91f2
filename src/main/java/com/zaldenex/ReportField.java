package com.zaldenex;

//初始报告字段
public enum ReportField {
	channel,
	appstarttime,
	appversioncode,
	appversionname,
	appname,
	packagename,
	netstatus,
	device,
	devicename,
	osversion,
	rooted,
	uuid,
	screensize,
	/**
	 * Only extradata, operator and crash override containsKeyValuePairs to return true; their
	 * values are newline-separated key/value lines.
	 */
	extradata {
		public boolean containsKeyValuePairs() {
			return true;
		}
	},
	useridentifier,
	platform,
	log,
	locale,
	handled,
	dumptype,
	sdkversion,
	connection,
	operator {
		public boolean containsKeyValuePairs() {
			return true;
		}
	},
	crashtime,
	sessionid,
	crash {
		public boolean containsKeyValuePairs() {
			return true;
		}
	},
	error,
	stack,
	file;

	/**
	 * Returns true if a given ReportField contains data in the form of key/value
	 * pairs.
	 */
	public boolean containsKeyValuePairs() {
		return false;
	}
}
