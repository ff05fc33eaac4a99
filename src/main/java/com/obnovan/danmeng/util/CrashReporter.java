/*
 * Writes reported throwables and messages to the Android error log under TAG; it keeps no state
 * and sends nothing elsewhere.
 */
package com.obnovan.danmeng.util;

import android.util.Log;

/**
 * Reports crashes that CrashHandler lets through (the same exception twice in a row). There is
 * no remote crash service here, so reports go to the log under TAG.
 */
public class CrashReporter {

    public static final String TAG = "CrashReporter";

    public static void reportException(Throwable throwable) {
        Log.e(TAG, "reported exception", throwable);
    }

    public static void reportMessage(String message) {
        Log.e(TAG, message);
    }
}
