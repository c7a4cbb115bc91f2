/*
 * Shared helpers for the payment code. They look up device addresses through the Wi-Fi service of
 * the running MJActivity and make random nonce strings. They also build the sorted sign text and
 * MD5 digest that both gateways sign with, and send a blocking UTF-8 HTTP POST.
 */
package com.calmedor.mj.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.calmedor.mj.MJActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class Utils {

	/**
	 * type 2: 设备的mac地址
	 */
	public static String getDeviceInfo(int type) {
		// Any type other than 2 gives an empty string.
		if (type == 2) {
			return getWifiManager().getConnectionInfo().getMacAddress();
		}
		return "";
	}

	// 32位随机字符串(字母和数字)
	public static String getRandomString() {
		String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		Random random = new Random();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 32; i++) {
			// Each of the 32 characters is drawn on its own from the 62 letters and digits.
			sb.append(chars.charAt(random.nextInt(chars.length())));
		}
		return sb.toString();
	}

	// 设备的IPv4地址
	public static String getIpAddress() {
		int ip = getWifiManager().getConnectionInfo().getIpAddress();
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "."
				+ ((ip >> 24) & 0xFF);
	}

	private static WifiManager getWifiManager() {
		return (WifiManager) MJActivity.getInstance().getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * 签名内容: 按参数名排序的非空参数, 如 a=1&b=2
	 */
	public static String getSignContent(Map<String, String> params) {
		StringBuilder content = new StringBuilder();
		// Copying into a TreeMap sorts the keys whatever map the caller passed. Null and empty
		// values are skipped, so {b=2, a=1, c=""} gives a=1&b=2.
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
			if (entry.getValue() != null && entry.getValue().length() > 0) {
				content.append(content.length() > 0 ? "&" : "").append(entry.getKey()).append("=")
						.append(entry.getValue());
			}
		}
		return content.toString();
	}

	// 小写十六进制的MD5
	public static String md5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
				// Masking with 0xFF keeps negative bytes positive, so byte -1 prints as ff, and
				// the result is always 32 hex digits.
				sb.append(String.format("%02x", b & 0xFF));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// 以UTF-8发送POST请求, 返回应答内容
	public static String httpPost(String url, String contentType, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", contentType + ";charset=utf-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			// HttpURLConnection throws here for an error status, so callers see a refused request
			// as an exception.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// read returns -1 at the end of the stream, which ends the loop.
			while ((n = in.read(buffer)) > 0) {
				reply.write(buffer, 0, n);
			}
			in.close();
			return reply.toString("UTF-8");
		} finally {
			// The connection is disconnected even when writing or reading throws.
			connection.disconnect();
		}
	}
}
