/*
 * Stand-in for Unity's engine (com.unity3d.player.UnityPlayer), which no registry serves.
 * It holds the running activity and logs each message sent to Unity's scripts under the tag
 * "Unity", one line each: "obj.method: message".
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String obj, String method, String message) {
        Log.i("Unity", obj + "." + method + ": " + message);
    }
}
