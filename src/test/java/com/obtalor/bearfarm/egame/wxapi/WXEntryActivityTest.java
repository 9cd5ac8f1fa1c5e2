/*
 * Launches WXEntryActivity the way the game does and checks the request WeChat receives, read back
 * from the first log line under the WeChat tag. Each share type is checked for scene, title,
 * description, link and the sizes of image and thumbnail. A local game server supplies the share
 * list, and the last test sends WeChat's replies to check the reward and the toasts.
 */
package com.obtalor.bearfarm.egame.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import com.obtalor.wxsdk.model.ShareApp;
import com.obtalor.wxsdk.net.ShareAppNet;
import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = GameServer.start(0);
        // Each test gets a fresh server on a free port and a cleared log, so the first WeChat line
        // belongs to this test.
        ShareAppNet.URL_SHARE_LIST = "http://localhost:" + server.getAddress().getPort() + "/share/list";
        ShadowLog.clear();
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Clearing the static share list makes the next test fetch it again, or use one it sets
        // itself.
        WXEntryActivity.shareList = null;
    }

    // as the game does: clears isShare, picks the scene, starts the entry
    private static String share(int type, String content, String url, boolean friend) throws Exception {
        WXEntryActivity.isShare = false;
        WXEntryActivity.isShareFriend = friend;
        Robolectric.buildActivity(WXEntryActivity.class, new Intent()
                .putExtra(WXEntryActivity.SHARE_TYPE, type)
                .putExtra(WXEntryActivity.SHARE_CONTENT, content)
                .putExtra(WXEntryActivity.SHARE_URL, url)).setup();
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            List<ShadowLog.LogItem> got = ShadowLog.getLogsForTag("WeChat");
            if (!got.isEmpty()) {
                return got.get(0).msg;
            }
            Thread.sleep(20);
        }
        fail("WeChat got no request");
        return null;
    }

    private static void assertThumb(String request) {
        // A thumbnail of at least one byte must end the request.
        assertTrue(request, request.matches(".* thumb=[1-9][0-9]* bytes"));
    }

    @Test
    public void shareFromTheServersList() throws Exception {
        String request = share(WXEntryActivity.SHARE_WEB_PAGE_TYPE, "Bear #42", null, false);
        // The title and link come from the server's list; the given content follows the entry's
        // text, and scene 0 shows that friend false picked a chat.
        assertTrue(request, request.contains(" scene=0 title=Bear Farm description=My farm is growing! Bear #42"
                + " webpage=http://localhost:8090/farm "));
        assertThumb(request);
    }

    @Test
    public void entryTitledThreePutsTheContentAtItsMarkAndHasTheAppIcon() throws Exception {
        ShareApp entry = new ShareApp();
        // An entry titled 3 is the one picked for SHARE_ADD_FRIEND_TYPE, and its empty icon makes
        // the app icon serve as thumbnail.
        entry.title = "3";
        entry.icon = "";
        entry.url = "http://localhost:8090/three";
        entry.content = "I grew # carrots!";
        WXEntryActivity.shareList = new ArrayList<ShareApp>(List.of(entry));
        String request = share(WXEntryActivity.SHARE_ADD_FRIEND_TYPE, "12", null, false);
        assertTrue(request, request.contains(" description=I grew 12 carrots! "));
        assertThumb(request);

        ShadowLog.clear();
        entry.content = "Come and farm! ";
        request = share(WXEntryActivity.SHARE_ADD_FRIEND_TYPE, "12", null, false);
        // With no # in the text, the content is appended after it.
        assertTrue(request, request.contains(" description=Come and farm! 12 "));
        assertThumb(request);
    }

    @Test
    public void sdkWebPageHasTheAppsLabelAndIcon() throws Exception {
        // An SDK page takes its link from the intent instead of the list, and scene 1 shows that
        // friend true picked the timeline.
        String request = share(WXEntryActivity.SHARE_SDK_WEP_PAGE_TYPE, "Visit my farm", "https://farm.example/u/7", true);
        assertTrue(request, request.contains(" scene=1 title=Bear Farm description=Visit my farm webpage=https://farm.example/u/7 "));
        assertThumb(request);
    }

    @Test
    public void imageByUrl() throws Exception {
        // A file: URL is read through URL, so the image loads without the network.
        String request = share(WXEntryActivity.SHARE_SDK_IMG_TYPE, null, "file:src/main/res/drawable/app_icon.png", false);
        assertTrue(request, request.matches(".* scene=0 .* image=[1-9][0-9]* bytes thumb=[1-9][0-9]* bytes"));
    }

    @Test
    public void localImage() throws Exception {
        // For a local image the path travels as the content extra.
        String request = share(WXEntryActivity.SHARE_IMG_LOCAL_TYPE, "src/main/res/drawable/app_icon.png", null, true);
        assertTrue(request, request.matches(".* scene=1 .* image=[1-9][0-9]* bytes thumb=[1-9][0-9]* bytes"));
    }

    private static void wechatAnswers(int errCode) {
        Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra("errCode", errCode)).setup();
    }

    @Test
    public void replyGivesTheRewardOnceADayAndTellsTheResult() throws Exception {
        // The share leaves an entry from the server's list in place, whose reward the reply then
        // hands out.
        share(WXEntryActivity.SHARE_WEB_PAGE_TYPE, "", null, false);
        wechatAnswers(0);
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        // A second success gives no second reward, so Unity still holds a single addUserItem
        // message.
        wechatAnswers(0);
        List<ShadowLog.LogItem> unity = ShadowLog.getLogsForTag("Unity");
        assertEquals(1, unity.size());
        assertEquals("SDKLinkUI.addUserItem: gold:100", unity.get(0).msg);

        // The codes -2 and -4 each show their own toast and give no reward.
        wechatAnswers(-2);
        assertEquals("分享取消", ShadowToast.getTextOfLatestToast());
        wechatAnswers(-4);
        assertEquals("发送被拒绝", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowLog.getLogsForTag("Unity").size());
    }
}
