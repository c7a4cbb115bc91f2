/*
 * Sends a call to Unity: each overload puts a function name and one value into a JSON object
 * shaped as {"function": name, "value": value} and passes its text to
 * UnityPlayer.UnitySendMessage. If put throws JSONException, the trace is printed and the object,
 * possibly missing fields, is still sent.
 */
package com.calmedor.mj;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class Android2UnityMessage {
	
	/**
	 * Unity delivers the message only if a game object with this name exists and has a method
	 * named by UNITY3D_FUNCTION_NAME, so both sides must keep these names in step.
	 */
	private static final String UNITY3D_GAMEOBJECT = "MainLoop";
	private static final String UNITY3D_FUNCTION_NAME = "AndroidCallUnityFuntion";
	
	public static void CallUnity3DFuntion(String fucntionName, boolean value) {
		JSONObject data = new JSONObject();
		try {
			data.put("function", fucntionName);
			data.put("value", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		SendMessage(data);
	}

	public static void CallUnity3DFuntion(String fucntionName, double value) {
		JSONObject data = new JSONObject();
		try {
			data.put("function", fucntionName);
			// org.json rejects NaN and infinite doubles with JSONException, so such a value leaves
			// "value" absent from the sent JSON.
			data.put("value", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		SendMessage(data);
	}

	public static void CallUnity3DFuntion(String fucntionName, int value) {
		JSONObject data = new JSONObject();
		try {
			data.put("function", fucntionName);
			data.put("value", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		SendMessage(data);
	}

	public static void CallUnity3DFuntion(String fucntionName, String value) {
		JSONObject data = new JSONObject();
		try {
			data.put("function", fucntionName);
			data.put("value", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		SendMessage(data);
	}

	public static void CallUnity3DFuntion(String fucntionName, byte value) {
		JSONObject data = new JSONObject();
		try {
			data.put("function", fucntionName);
			// The byte widens to int and is sent as a JSON number, e.g. -1 stays -1.
			data.put("value", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		SendMessage(data);
	}

	public static void CallUnity3DFuntion(String fucntionName, float value) {
		JSONObject data = new JSONObject();
		try {
			data.put("function", fucntionName);
			// The float widens to double, so 0.1f is sent as 0.10000000149011612.
			data.put("value", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		SendMessage(data);
	}

	public static void CallUnity3DFuntion(String fucntionName, char value) {
		JSONObject data = new JSONObject();
		try {
			data.put("function", fucntionName);
			// The char widens to int, so 'A' is sent as the number 65, not as text.
			data.put("value", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		SendMessage(data);
	}

	private static void SendMessage(JSONObject datas) {
		UnityPlayer.UnitySendMessage(UNITY3D_GAMEOBJECT, UNITY3D_FUNCTION_NAME,
				datas.toString());
	}
}
