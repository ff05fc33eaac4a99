// Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent): no report leaves the
// device. Page/activity times and events are measured here and written to the log in debug mode.
package com.umeng.analytics;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    private static boolean debugMode;
    private static boolean activityDurationTrack = true;
    /** Start time (uptime ms) of each page or activity now shown, by name. */
    private static final Map<String, Long> pageStarts = new HashMap<String, Long>();

    public static synchronized void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /** With false, activities are not timed by onResume/onPause; pages are timed by onPageStart/End. */
    public static synchronized void openActivityDurationTrack(boolean track) {
        activityDurationTrack = track;
    }

    public static synchronized void onResume(Context context) {
        if (activityDurationTrack && context != null) {
            onPageStart(context.getClass().getName());
        }
    }

    public static synchronized void onPause(Context context) {
        if (activityDurationTrack && context != null) {
            onPageEnd(context.getClass().getName());
        }
    }

    public static synchronized void onPageStart(String page) {
        pageStarts.put(page, SystemClock.uptimeMillis());
        log("page start " + page);
    }

    public static synchronized void onPageEnd(String page) {
        Long start = pageStarts.remove(page);
        if (start == null) {
            log("page end without a start: " + page);
        } else {
            log("page end " + page + " after " + (SystemClock.uptimeMillis() - start) + " ms");
        }
    }

    public static synchronized void onEventValue(Context context, String eventId, Map<String, String> attributes,
                                                 int value) {
        log("event " + eventId + " " + (attributes == null ? "{}" : new TreeMap<String, String>(attributes))
                + " value=" + value);
    }

    private static void log(String message) {
        if (debugMode) {
            Log.d(TAG, message);
        }
    }
}
