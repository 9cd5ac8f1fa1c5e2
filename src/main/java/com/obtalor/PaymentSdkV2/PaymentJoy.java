/*
 * Gives out the activity that Unity's player currently runs on, read fresh on each call.
 */
package com.obtalor.PaymentSdkV2;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public class PaymentJoy {

    /**
     * The running game's activity.
     */
    public static Activity getActivity() {
        return UnityPlayer.currentActivity;
    }
}
