// Stand-in for the Umeng social SDK's share request (com.umeng.socialize.ShareAction): it posts
// nothing anywhere; share() hands the finished share to the callback as done, on the main thread.
package com.umeng.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class ShareAction {

    private static final String TAG = "ShareAction";

    /** set by a test: the user backs out of the platform's share screen on the next share */
    private static volatile boolean cancelNext;

    private final Activity activity;
    private SHARE_MEDIA platform;
    private String title;
    private String text;
    private String targetUrl;
    private UMImage media;
    private UMShareListener callback;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withTitle(String title) {
        this.title = title;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
        return this;
    }

    public ShareAction withMedia(UMImage media) {
        this.media = media;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    /** For tests: the next share is cancelled by its user instead of done. */
    public static void cancelNextShare() {
        cancelNext = true;
    }

    /**
     * Answers the callback (if any) on the main thread: done, cancelled when a test said the
     * user backs out, or an error when no platform was set.
     */
    public void share() {
        final SHARE_MEDIA target = platform;
        final UMShareListener listener = callback;
        final boolean cancelled = cancelNext;
        cancelNext = false;
        if (target != null) {
            Log.i(TAG, "share to " + target + " from " + activity.getClass().getSimpleName() + ": " + title
                    + " / " + text + " / " + targetUrl + " / " + media);
        }
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target == null) {
                    listener.onError(null, new IllegalStateException("no share platform set"));
                } else if (cancelled) {
                    listener.onCancel(target);
                } else {
                    listener.onResult(target);
                }
            }
        });
    }
}
