/*
 * Builds WeChat share requests for a web page or an image and hands them to the IWXAPI given at
 * construction. Every path ends in send, which attaches a thumbnail when a bitmap is at hand, tags
 * the request with a transaction string and picks the scene. Bitmaps come from a URL, a local file
 * or the caller. Each is encoded as PNG or JPEG according to WXEntryActivity.isPNG, which is read
 * at encoding time. URL downloads run on the calling thread.
 */
package com.obtalor.wxsdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obtalor.bearfarm.egame.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Sends web pages and images to WeChat. friend picks the timeline, else a chat.
 */
public class WXUtil {

    private static final int THUMB_SIZE = 150;

    private IWXAPI api;

    public WXUtil(IWXAPI api) {
        this.api = api;
    }

    public void shareWebPage(String url, String iconUrl, String title, String description, boolean friend) {
        // When the icon can't be loaded, loadBitmap gives null and the page is sent with no
        // thumbnail.
        shareWebPage(url, loadBitmap(iconUrl), title, description, friend);
    }

    public void shareWebPage(String url, Bitmap thumb, String title, String description, boolean friend) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;
        // The type string only prefixes the transaction id; it has no effect on how WeChat treats
        // the message.
        send("webpage", msg, thumb, friend);
    }

    public void shareImgUrl(Context context, String url, boolean friend) {
        shareImg(loadBitmap(url), friend);
    }

    public void shareLocalImg(Context context, String path, boolean friend) {
        shareImg(BitmapFactory.decodeFile(path), friend);
    }

    private void shareImg(Bitmap bmp, boolean friend) {
        WXImageObject img = new WXImageObject();
        img.imageData = toBytes(bmp);
        // The full image travels as imageData and is also passed as the thumbnail source, so it is
        // encoded twice.
        send("img", new WXMediaMessage(img), bmp, friend);
    }

    private void send(String type, WXMediaMessage msg, Bitmap thumb, boolean friend) {
        if (thumb != null) {
            // The thumbnail is squeezed to 150 by 150 whatever its shape; a 320 by 240 photo comes
            // out 150 by 150 with its aspect ratio lost.
            msg.thumbData = toBytes(Bitmap.createScaledBitmap(thumb, THUMB_SIZE, THUMB_SIZE, true));
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Appending the current milliseconds makes two requests of the same type distinct unless
        // they fall in the same millisecond.
        req.transaction = type + System.currentTimeMillis();
        req.message = msg;
        // friend true gives scene 1 (timeline) and false gives scene 0 (chat), which the tests
        // check as scene=1 and scene=0.
        req.scene = friend ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    // compressed as WXEntryActivity.isPNG says
    private static byte[] toBytes(Bitmap bmp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 matters only for JPEG, because PNG ignores it.
        bmp.compress(WXEntryActivity.isPNG ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    // null when the URL can't be read
    private static Bitmap loadBitmap(String url) {
        try {
            InputStream in = new URL(url).openStream();
            Bitmap bmp = BitmapFactory.decodeStream(in);
            in.close();
            return bmp;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
