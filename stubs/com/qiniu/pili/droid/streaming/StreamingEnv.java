// Stands in for Qiniu's PLDroidMediaStreaming SDK (com.qiniu.pili.droid.streaming), written from the
// app's calls: the library's one-time set-up, which the stream managers need before they are built.
package com.qiniu.pili.droid.streaming;

import android.content.Context;

public class StreamingEnv {

    private static Context appContext;

    /** Keeps the application context; must run before any manager is constructed. */
    public static synchronized void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    static synchronized Context requireContext() {
        if (appContext == null) {
            throw new IllegalStateException("StreamingEnv.init(Context) must be called first");
        }
        return appContext;
    }
}
