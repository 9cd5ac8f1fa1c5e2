/*
 * Stand-in for the outside helper com.support.utils.Support, which no registry serves: post2
 * sends the JSON by HTTP POST and answers the reply's body, null when the server can't be reached.
 */
package com.support.utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class Support {

    public String post2(String url, JSONObject json) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(json.toString().getBytes("UTF-8"));
            out.close();
            InputStream in = conn.getInputStream();
            String body = new String(in.readAllBytes(), "UTF-8");
            in.close();
            return body;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
