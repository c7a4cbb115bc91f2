/*
 * Writes a report to a private app file through java.util.Properties in UTF-8 and rebuilds it on
 * load. Each ReportField's enum name is used as the key.
 */
package com.zaldenex;

import android.content.Context;

import com.zaldenex.crasheye.collector.ReportData;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Map;
import java.util.Properties;

/**
 * Stores a report in the app's files dir as properties (one field per key, line breaks escaped)
 * and loads it back.
 */
public final class CrashReportPersister {
	private final Context context;

	public CrashReportPersister(Context context) {
		this.context = context;
	}

	public void store(ReportData crashData, String fileName) throws IOException {
		Properties properties = new Properties();
		for (Map.Entry<ReportField, String> field : crashData.entrySet()) {
			// Null values are skipped, so those fields are simply absent after a load.
			if (field.getValue() != null) {
				properties.setProperty(field.getKey().name(), field.getValue());
			}
		}
		// MODE_PRIVATE replaces any existing file of the same name.
		Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8");
		try {
			// Properties.store also writes a timestamp comment line, which load ignores.
			properties.store(writer, null);
		} finally {
			writer.close();
		}
	}

	public ReportData load(String fileName) throws IOException {
		Properties properties = new Properties();
		Reader reader = new InputStreamReader(context.openFileInput(fileName), "UTF-8");
		try {
			properties.load(reader);
		} finally {
			reader.close();
		}
		ReportData crashData = new ReportData();
		for (String name : properties.stringPropertyNames()) {
			// valueOf throws IllegalArgumentException for a key that is not a ReportField name,
			// and that makes the whole load fail.
			crashData.put(ReportField.valueOf(name), properties.getProperty(name));
		}
		return crashData;
	}
}
