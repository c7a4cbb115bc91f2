/*
 * Stores a crash report as one string value per ReportField, iterated in the enum's declaration
 * order as EnumMap does, and converts it to JSON through JSONReportBuilder.
 */
package com.zaldenex.crasheye.collector;

import com.zaldenex.ReportField;
import com.zaldenex.crasheye.util.JSONReportBuilder;

import java.util.EnumMap;

import org.json.JSONObject;

public final class ReportData extends EnumMap<ReportField, String>{

	private static final long serialVersionUID = 4112578634029874840L;

	public ReportData() {
		super(ReportField.class);
	}
	
	/**
	 * Returns null for a field that was never put.
	 */
	public String getProperty(ReportField key) {
		return super.get(key);
	}

	/**
	 * @return a JSONObject filled with this reports key values.
	 */
	public JSONObject toJSON() throws JSONReportBuilder.JSONReportException {
		return JSONReportBuilder.buildJSONReport(this);
	}
}
