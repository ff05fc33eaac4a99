package com.obnovan.danmeng.wxapi;

import android.util.Log;

/**
 * Posts to WeChat Pay's order service. That billing service is not reachable from this build, so
 * no order is made: httpPost answers null, as for a failed request.
 */
public class Util {

    private static final String TAG = "wxapi.Util";

    /**
     * @return the response body, or null when there is none
     */
    public static byte[] httpPost(String url, String entity) {
        Log.e(TAG, "httpPost " + url + ": the order service is not reachable, no order made");
        return null;
    }
}
