/*
 * Plays one game session end to end against a local game server, with every log line printed. In
 * order it asks for the UUID and channel, takes a photo, shares a web page and receives WeChat's
 * success reply, then records and sends one payment. Each asynchronous step is awaited through the
 * log lines it writes.
 */
package com.obtalor.bearfarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import com.obtalor.PaymentSdkV2.Log.PayLogManager;
import com.obtalor.PaymentSdkV2.constants.UrlConfig;
import com.obtalor.bearfarm.egame.wxapi.WXEntryActivity;
import com.obtalor.wxsdk.net.ShareAppNet;
import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Android (Robolectric) hosts the game, and this does what Unity's scripts and the
 * device would. Run: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        // Printing log lines to standard output shows the whole run as it happens.
        ShadowLog.stream = System.out;
        // Port 0 lets the system pick a free port, and both server URLs are then pointed at it.
        HttpServer server = GameServer.start(0);
        String base = "http://localhost:" + server.getAddress().getPort();
        ShareAppNet.URL_SHARE_LIST = base + "/share/list";
        UrlConfig.URL_ADD_PAY_LOG = base + "/pay/log";

        // the device: mounted storage and its ANDROID_ID
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage and ANDROID_ID are set before the activity is built so every call finds them in
        // place.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Unity's scripts call in
        game.getUUID("onUUID");
        game.getChannelId("onChannel");
        game.TakePhoto("PhotoUI", "onPhoto");
        // The camera screen is built from the intent TakePhoto started, and a 320 by 240 bitmap
        // acts as its result.
        Activity camera = Robolectric.buildActivity(WebViewActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        shadowOf(camera).receiveResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888)));

        // a share of type 5 from the server's list, then WeChat's reply: success
        WXEntryActivity.isShare = false;
        // Shares are started by launching WXEntryActivity with a type and content.
        Robolectric.buildActivity(WXEntryActivity.class, new Intent()
                .putExtra(WXEntryActivity.SHARE_TYPE, WXEntryActivity.SHARE_WEB_PAGE_TYPE)
                .putExtra(WXEntryActivity.SHARE_CONTENT, "Come see my bears.")).setup();
        // The share is asynchronous, so the run waits for the WeChat log line that begins with
        // sendReq.
        await("WeChat", "sendReq");
        // A launch carrying only errCode 0 is taken as WeChat's reply.
        Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra("errCode", 0)).setup();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

        // one payment session, recorded and sent
        PayLogManager.startSession(game, 3, "6.00", "wx");
        PayLogManager.startOrider();
        PayLogManager.setOriderId("order-1");
        PayLogManager.addRetStatus(0, "paid");
        PayLogManager.endSession(60);
        PayLogManager.send();
        await("FALog", "PayLogManager ret: ");
        // The server is stopped only after the upload's answer has been logged.
        server.stop(0);
    }

    /**
     * Polls every 20 ms for up to ten seconds for a line under tag that starts with text, and
     * fails with an AssertionError otherwise.
     */
    private static void await(String tag, String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
                if (item.msg.startsWith(text)) {
                    return;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + tag + " line " + text);
    }
}
