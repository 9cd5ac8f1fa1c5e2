package com.obtalor.wxsdk;

import com.obtalor.wxsdk.model.ShareApp;

public class Global {

    // the app's id at WeChat
    public static String appId = "wx0bearfarm00000";

    // the game's folder on the image host
    public static String gameId = "bearfarm";

    // the entry being shared, whose reward is given when WeChat answers
    public static ShareApp shareApp = null;
}
