/*
 * Stand-in for the 360 game-center SDK's callback interface: the SDK hands the result of a screen
 * or request back as a JSON string.
 */
package com.qihoo.gamecenter.sdk.common;

public interface IDispatcherCallback {
	
	void onFinished(String data);
}
