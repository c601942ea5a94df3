package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity player's UnityPlayerActivity, the activity a Unity game runs in: a
 * plain Activity here, with no player view.
 */
public class UnityPlayerActivity extends Activity {
}
