/*
 * Writes error and info lines to the Android log, all under the one tag FALog.
 */
package com.obtalor.PaymentSdkV2.Log;

import android.util.Log;

public class FALog {

    private static final String TAG = "FALog";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
