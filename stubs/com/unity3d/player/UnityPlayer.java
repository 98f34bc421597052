package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's player: it only logs each message sent to the game (tag
 * "Unity"), so that a run shows what reached the game. The engine itself is not rebuilt.
 */
public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + " " + method + " " + message);
    }
}
