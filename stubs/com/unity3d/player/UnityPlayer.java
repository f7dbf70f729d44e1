package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for Unity's UnityPlayer (Unity is a whole engine, not rebuilt here): each message for a
 * game object is handed on as one log line under the tag "Unity", so a run shows what the game
 * object receives.
 */
public class UnityPlayer {
	public static final String TAG = "Unity";

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i(TAG, gameObject + "." + method + " " + message);
	}
}
