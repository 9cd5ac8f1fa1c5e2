/*
 * Runs payment sessions through PayLogManager against a real activity and checks the two files it
 * keeps. tmp.log holds the session in progress and pay.log holds the records waiting for upload.
 * The upload URL points by default at a port with no server, and each test waits for answered
 * uploads by counting PayLogManager's lines under the FALog tag.
 */
package com.obtalor.PaymentSdkV2.Log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obtalor.PaymentSdkV2.constants.UrlConfig;
import com.obtalor.PaymentSdkV2.utils.FileUtil;
import com.obtalor.bearfarm.MainActivity;
import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PayLogManagerTest {

    private MainActivity game;

    @Before
    public void launch() throws Exception {
        // Setting up MainActivity fills MainActivity.mainActivity, which session passes to
        // startSession.
        game = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Starting and at once stopping a server on port 0 yields a port that nothing listens on,
        // so uploads in these tests fail unless one restarts a server.
        HttpServer down = GameServer.start(0);
        down.stop(0);
        UrlConfig.URL_ADD_PAY_LOG = "http://localhost:" + down.getAddress().getPort() + "/pay/log";
        // Clearing the log after setup means awaitUploads counts only answers from this test.
        ShadowLog.clear();
    }

    private JSONObject tmp() {
        return FileUtil.readJSONObject(new File(game.getFilesDir(), "tmp.log"));
    }

    private JSONArray payLog() {
        return FileUtil.readJSONArray(new File(game.getFilesDir(), "pay.log"));
    }

    /**
     * Opens a session with fixed values, id 3, amount "6.00" and channel "wx", then starts an
     * order and sets its id only when one is given.
     */
    private static void session(String orderId) {
        PayLogManager.startSession(MainActivity.mainActivity, 3, "6.00", "wx");
        PayLogManager.startOrider();
        if (orderId != null) {
            PayLogManager.setOriderId(orderId);
        }
    }

    // waits until n uploads have had the server's answer
    private static void awaitUploads(int n) throws InterruptedException {
        // Polls every 20 ms for up to five seconds, because uploads run off the test thread.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            int answered = 0;
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FALog")) {
                answered += item.msg.startsWith("PayLogManager ret: ") ? 1 : 0;
            }
            if (answered >= n) {
                return;
            }
            Thread.sleep(20);
        }
        fail("no upload answered");
    }

    @Test
    public void sessionStepsLandInTmpLog() throws Exception {
        session("order-1");
        PayLogManager.addNetStatus(1);
        PayLogManager.startCheck(1);
        PayLogManager.endCheck(1);
        PayLogManager.addError("timeout");
        PayLogManager.addError("retry");
        PayLogManager.addRetStatus(0, "paid");
        // The value passed to endSession comes back as cc.
        PayLogManager.endSession(60);

        JSONObject json = tmp();
        assertEquals(3, json.getInt("cId"));
        assertEquals("order-1", json.getString("oId"));
        assertEquals("timeout#retry", json.getString("err"));
        assertEquals(60, json.getInt("cc"));
        assertEquals("paid", json.getString("cMsg"));
        long now = System.currentTimeMillis();
        // bt is a wall-clock start time, while every step field is an offset from it, expected to
        // stay under a minute.
        assertTrue(json.getLong("bt") > now - 60000 && json.getLong("bt") <= now);
        for (String step : Arrays.asList("st", "ot", "otr", "c1", "c1r", "rt")) {
            assertTrue(step, json.getLong(step) >= 0 && json.getLong(step) < 60000);
        }
    }

    @Test
    public void sendUploadsAndTheAcceptedRecordLeavesPayLog() throws Exception {
        HttpServer server = GameServer.start(0);
        UrlConfig.URL_ADD_PAY_LOG = "http://localhost:" + server.getAddress().getPort() + "/pay/log";
        try {
            session("order-1");
            PayLogManager.send();
            awaitUploads(1);
            // An accepted upload leaves pay.log as an empty array and deletes tmp.log, which is
            // why tmp reads null.
            assertEquals(0, payLog().length());
            assertNull(tmp());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void sendWithTheServerDownKeepsTheRecordInPayLogOnly() throws Exception {
        session("order-1");
        PayLogManager.send();
        awaitUploads(1);
        // A failed upload keeps the record in pay.log, and tmp.log is gone just the same.
        assertEquals(1, payLog().length());
        assertNull(tmp());

        // flush retries the upload, and the failed record stays once rather than being added
        // again.
        PayLogManager.flush();
        awaitUploads(2);
        assertEquals(1, payLog().length());
    }

    @Test
    public void flushKeepsOnlyUnfinishedSessionsWithAnOrderId() throws Exception {
        // With no order id, flush drops the session and writes neither file, so both read null.
        session(null);
        PayLogManager.flush();
        assertNull(tmp());
        assertNull(payLog());

        session("order-2");
        PayLogManager.flush();
        awaitUploads(1);
        assertNull(tmp());
        assertEquals(1, payLog().length());
        assertEquals("order-2", payLog().getJSONObject(0).getString("oId"));
        // A record saved by flush carries flag 1.
        assertEquals(1, payLog().getJSONObject(0).getInt("flag"));
    }

    @Test
    public void removeLogsDropsTheRecordsWithThoseStartTimes() throws Exception {
        session("order-1");
        PayLogManager.send();
        // Sleeping makes the two start times differ, since removeLogs picks records by bt.
        Thread.sleep(2);
        session("order-2");
        PayLogManager.send();
        // The test expects at least three answered uploads from the two sends before it reads
        // pay.log.
        awaitUploads(3);
        JSONArray logs = payLog();
        assertEquals(2, logs.length());

        // Removing by the first record's bt must leave only the second session.
        PayLogManager.removeLogs(new ArrayList<Long>(Arrays.asList(logs.getJSONObject(0).getLong("bt"))));
        assertEquals(1, payLog().length());
        assertEquals("order-2", payLog().getJSONObject(0).getString("oId"));
        assertFalse(payLog().toString().contains("order-1"));
    }
}
