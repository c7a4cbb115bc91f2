package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt here): every message
 * meant for a Unity GameObject is logged under the tag "Unity", so a run shows what reached Unity.
 */
public class UnityPlayer {

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
