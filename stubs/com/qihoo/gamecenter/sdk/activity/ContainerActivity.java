/*
 * Stand-in for the 360 game-center SDK's screen activity, which hosts its login, pay, account
 * and quit screens. Here it is only the class that the SDK intents name.
 */
package com.qihoo.gamecenter.sdk.activity;

import android.app.Activity;

public class ContainerActivity extends Activity {
}
