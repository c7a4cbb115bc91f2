/*
 * Turns a ReportData map into one JSONObject keyed by field name. Key/value text fields are parsed
 * into nested objects. Any JSONException is wrapped in JSONReportException, with the failing field
 * named.
 */
package com.zaldenex.crasheye.util;

import com.zaldenex.ReportField;
import com.zaldenex.crasheye.collector.ReportData;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONReportBuilder {

	public static class JSONReportException extends Exception {
		private static final long serialVersionUID = -694684023635442219L;

		public JSONReportException(String message, Throwable e) {
			super(message, e);
		}
	}

	/**
	 * One member per field; a field of key/value lines ("key=value" or "key = value") becomes a
	 * nested object.
	 */
	public static JSONObject buildJSONReport(ReportData reportData) throws JSONReportException {
		JSONObject report = new JSONObject();
		for (Map.Entry<ReportField, String> field : reportData.entrySet()) {
			try {
				if (field.getKey().containsKeyValuePairs()) {
					report.put(field.getKey().name(), buildKeyValuePairs(field.getValue()));
				} else {
					// org.json drops a key whose value is null, so null plain fields are absent
					// from the report.
					report.put(field.getKey().name(), field.getValue());
				}
			} catch (JSONException e) {
				throw new JSONReportException("Could not create JSON object for key " + field.getKey(), e);
			}
		}
		return report;
	}

	private static JSONObject buildKeyValuePairs(String value) throws JSONException {
		JSONObject pairs = new JSONObject();
		// A null field gives an empty nested object.
		if (value != null) {
			for (String line : value.split("\n")) {
				int equals = line.indexOf('=');
				// Lines without '=' or starting with it are dropped. Splitting at the first '='
				// keeps any later ones in the value, so "a = 1\nb=x=y\n=z" gives
				// {"a":"1","b":"x=y"}. A repeated key keeps its last value.
				if (equals > 0) {
					pairs.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
				}
			}
		}
		return pairs;
	}
}
