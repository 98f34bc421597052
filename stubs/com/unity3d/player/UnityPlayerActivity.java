package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's activity: a plain Activity, so that MainActivity's lifecycle
 * overrides run on Android's own. The engine itself is not rebuilt.
 */
public class UnityPlayerActivity extends Activity {
}
