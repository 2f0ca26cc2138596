/*
 * Stand-in for the Unity engine's player activity (the engine is not rebuilt here). It only makes
 * itself UnityPlayer.currentActivity, as the engine's activity does when it starts the player.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
