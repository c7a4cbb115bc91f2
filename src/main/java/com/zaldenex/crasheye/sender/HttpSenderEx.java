/*
 * Sends one signed JSON body to the host from CrasheyeCore and turns the reply into a result code.
 * SendDumpHttpPost reads the app key and the device's ANDROID_ID, signs them with the body, builds
 * the URL, posts, and parses the reply. The outcome lands in the static ret and msg. The reply's
 * data.appkeyvalid flag is written back to CrasheyeCore, which the Java crash path checks before
 * saving.
 */
package com.zaldenex.crasheye.sender;

import android.provider.Settings;

import com.zaldenex.Crasheye;
import com.zaldenex.CrasheyeCore;
import com.zaldenex.crasheye.log.Logger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpSenderEx {
	private static int ret = -1;
	private static String msg = "";

	public HttpSenderEx() {

	}

	// ret和msg为静态变量: 同时发送的线程依次进行, 各自读到自己的结果
	public static synchronized int SendDumpHttpPost(String httpPostType, String postJsonData) {
		CrasheyeCore crasheye = CrasheyeCore.getInstance();
		String appKey = crasheye.getAppKey();
		String uid = Settings.Secure.getString(crasheye
				.getContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// The signature covers the exact body, so the string signed must be the same one posted,
		// as it is here.
		String sigParam = getSigParam(httpPostType, appKey, uid, postJsonData);
		String url = CreateUrl(crasheye.getHostPath(), httpPostType, appKey,
				uid, sigParam);
		String postRet = executeHttpPost(url, postJsonData);
		// A reply that can't be read leaves -1, not the previous post's result.
		setRet(-1);
		explanPostRet(postRet);
		return getRet();
	}

	private static void setRet(int argsRet) {
		ret = argsRet;
	}

	private static int getRet() {
		return ret;
	}

	private static void setMsg(String argsMsg) {
		msg = argsMsg;
	}

	private static String getMsg() {
		return msg;
	}

	/**
	 * A reply that cannot be parsed, or lacks ret, throws before ret is set. Because ret and msg
	 * are stored before data is read, a reply with ret 0 but no data object still returns 0 and
	 * leaves the app key state unchanged. Any appkeyvalid text other than "false" counts as valid.
	 */
	private static void explanPostRet(String postRet) {
		try {
			JSONObject jObject = new JSONObject(postRet);
			String strRet = jObject.get("ret").toString();
			// -1 is the server's error: it says nothing of the app key, which keeps its state.
			if (strRet.equals("-1")) {
				return;
			}

			String strMsg = jObject.get("msg").toString();

			setRet(Integer.parseInt(strRet));
			setMsg(strMsg);
			
			String appKeyValue = jObject.getJSONObject("data").get("appkeyvalid").toString();
			boolean appKeyIsValid;
			if(appKeyValue.equals("false")){
				appKeyIsValid = false;
			}else{
				appKeyIsValid = true;
			}
			CrasheyeCore.getInstance().setAppKeyValid(appKeyIsValid);
			
		} catch (JSONException e) {
			Logger.logError(Crasheye.LOG_TAG, "Get send http post Ret Error:", e);
		}
	}

	private static String getSigParam(String httpPostType, String appKey, String uid,
			String postJsonData) {
		// For example "_uri=crash&appkey=K&uid=U&request_body={...}", hashed to 32 lowercase hex
		// digits with a leading zero below 16; without MD5 the signature is empty.
		String encallUrl = String.format("_uri=%s&appkey=%s&uid=%s&request_body=%s", httpPostType,appKey, uid, postJsonData);
		String md5Result = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] b = md.digest(encallUrl.getBytes());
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

	public static String CreateUrl(String ipAddress, String httpPostType,
			String appKey, String uid, String sig) {
		String urlAddress = String.format(
				"https://%s/%s?appkey=%s&uid=%s&sig=%s",
				ipAddress, httpPostType,appKey, uid, sig);

		return urlAddress;
	}
	
	/**
	 * A null or empty body sends nothing and returns "". Any failure also returns "", since the
	 * reply is kept only after it is fully read. Reply lines are joined without line breaks.
	 */
	public static String executeHttpPost(String urlAddress, String postJsonData) {
		InputStreamReader in = null;
		HttpURLConnection urlConnection = null;
		String strret = "";

		if (postJsonData != null && postJsonData.length() > 0) {
			try {
				URL url = new URL(urlAddress);
				Logger.logInfo(Crasheye.LOG_TAG, "URL String = " + url);

				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("Content-Type","text/plain");
				urlConnection.setRequestProperty("Charset", "utf-8");

				// 获取URLConnection对象对应的输出流
				DataOutputStream dop = new DataOutputStream(
						urlConnection.getOutputStream());
				// The body is written as UTF-8 whatever the platform default is.
				dop.write(postJsonData.getBytes("utf8"));
				dop.flush();
				dop.close();

				in = new InputStreamReader(urlConnection.getInputStream());

				BufferedReader buffer = new BufferedReader(in);
				String inputLine = null;
				StringBuffer strBuffer = new StringBuffer();
				while (((inputLine = buffer.readLine()) != null)) {
					strBuffer.append(inputLine);
				}

				strret += strBuffer.toString();

			} catch (Exception e) {
				Logger.logError(Crasheye.LOG_TAG, "execute Http Post Error,", e);
			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
						Logger.logError(Crasheye.LOG_TAG, "Close File Error:", e);
					}
				}
				Logger.logInfo(Crasheye.LOG_TAG, "Http Post Finish:" + strret);
			}
		}

		return strret;
	}
}
