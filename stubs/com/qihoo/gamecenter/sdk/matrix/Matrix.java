/*
 * Stand-in for the 360 game-center SDK's Matrix entry point; the SDK's sign-in and billing
 * services are not rebuilt here. init and destroy start and stop it, and no screen opens before
 * init. A screen opened by invokeActivity or a request made by execute stays open: its intent and
 * callback are kept in lastIntent and lastCallback, where a run or a test, playing the screen's
 * user, reads the intent and answers the callback with the SDK's JSON. The pay screen
 * (function_code 1025) is billing: it answers unpaid by itself.
 */
package com.qihoo.gamecenter.sdk.matrix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

public class Matrix {
	
	/** The activity given to init; null before init and after destroy. */
	public static Context initContext;
	
	/** The intent of the screen or request opened last. */
	public static Intent lastIntent;
	
	/** The callback that answers the screen or request opened last. */
	public static IDispatcherCallback lastCallback;
	
	public static void init(Activity activity) {
		initContext = activity;
	}
	
	public static void destroy(Context context) {
		initContext = null;
	}
	
	public static void invokeActivity(Context context, Intent intent, IDispatcherCallback callback) {
		execute(context, intent, callback);
		if (intent.getIntExtra("function_code", 0) == 1025) {
			callback.onFinished("{\"error_code\":-1}");
		}
	}
	
	public static void execute(Context context, Intent intent, IDispatcherCallback callback) {
		if (initContext == null) {
			throw new IllegalStateException("Matrix.init was not called");
		}
		lastIntent = intent;
		lastCallback = callback;
	}
}
