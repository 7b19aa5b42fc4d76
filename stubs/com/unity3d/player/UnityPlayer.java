package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/** Stand-in for Unity's player (not the engine): it logs each message that reaches the game. */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Nothing is delivered to a game object.
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
