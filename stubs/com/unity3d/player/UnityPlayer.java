/*
 * Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt here). It holds the
 * activity that hosts the player and writes every message meant for a game object to the Android
 * log under the tag "Unity", so a run or a test reads what the game would receive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	
	/** The activity hosting the player; UnityPlayerActivity sets it in onCreate. */
	public static Activity currentActivity;
	
	/** Logs "object.method(message)" under the tag "Unity". */
	public static void UnitySendMessage(String obj, String method, String message) {
		Log.i("Unity", obj + "." + method + "(" + message + ")");
	}
}
