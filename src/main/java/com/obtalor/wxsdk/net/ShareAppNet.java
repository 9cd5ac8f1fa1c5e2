/*
 * Downloads the share list as one JSON array and turns each element into a ShareApp.
 */
package com.obtalor.wxsdk.net;

import android.content.Context;

import com.obtalor.wxsdk.model.ShareApp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareAppNet {

    // the game server's share list
    public static String URL_SHARE_LIST = "http://localhost:8090/share/list";

    /**
     * Fetches the share list from the game server; null when it can't be had.
     */
    public ArrayList<ShareApp> getShareAppContent(Context context) {
        try {
            // The static URL is read at each call, so reassigning it, as the tests do, redirects
            // the next fetch; the read blocks the calling thread until the body ends.
            InputStream in = new URL(URL_SHARE_LIST).openStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buff = new byte[4096];
            int len;
            while ((len = in.read(buff)) != -1) {
                out.write(buff, 0, len);
            }
            in.close();
            // The body is decoded as UTF-8 in one piece and must be a JSON array at top level.
            JSONArray array = new JSONArray(out.toString("UTF-8"));
            ArrayList<ShareApp> list = new ArrayList<ShareApp>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                ShareApp shareApp = new ShareApp();
                // optString yields an empty string for a missing key, so an element lacking fields
                // still produces an entry.
                shareApp.title = json.optString("title");
                shareApp.icon = json.optString("icon");
                shareApp.url = json.optString("url");
                shareApp.content = json.optString("content");
                shareApp.reward = json.optString("reward");
                list.add(shareApp);
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
