/*
 * Handles each start by turning the "path" url into a target file in AppConstants.GIF_DIR, named
 * by FilenameUtils.getName, and returns at once when that file exists. The body is streamed into a
 * ".part" file beside the target and then renamed. Failures are only logged, and no partial file
 * is left behind.
 */
package com.obnovan.danmeng.util;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one gift file (picture, animation or sound) per start, given by the extra "path"
 * (its url), into AppConstants.GIF_DIR under the url's file name, where the player and the live
 * room look for it. A file already there is not fetched again. Starts are handled one after
 * another on the service's own thread.
 */
public class DownLoadService extends IntentService {

    private static final String TAG = "DownLoadService";

    public static final String EXTRA_PATH = "path";

    public DownLoadService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or a missing or empty extra ends this start with nothing done.
        String url = intent == null ? null : intent.getStringExtra(EXTRA_PATH);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        File file = new File(AppConstants.GIF_DIR, FilenameUtils.getName(url));
        if (file.exists()) {
            return;
        }
        // Written under another name first, so a broken download is never taken for the file.
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Any status other than 200 logs the code and returns before anything is written.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, url + ": HTTP " + code);
                return;
            }
            IoUtils.copyToFile(connection.getInputStream(), part);
            // A failed rename deletes the part file as well, so the next start for the same url
            // downloads again.
            if (!part.renameTo(file)) {
                part.delete();
            }
        } catch (IOException e) {
            Log.e(TAG, url + ": " + e);
            part.delete();
        } finally {
            // Runs on every path once a connection is opened, including the early return on a bad
            // status.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
