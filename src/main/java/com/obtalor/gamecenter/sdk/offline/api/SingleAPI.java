package com.obtalor.gamecenter.sdk.offline.api;

import com.unity3d.player.UnityPlayer;

public class SingleAPI {

    /**
     * Calls method on the game object that MainActivity answers.
     */
    public static void sendMessageToUnity(String method, String msg) {
        UnityPlayer.UnitySendMessage("SDKLinkUI", method, msg);
    }
}
