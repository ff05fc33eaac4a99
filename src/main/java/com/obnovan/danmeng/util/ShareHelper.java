/*
 * Builds one UMeng ShareAction per call from the given fields and starts it on the chosen
 * platform. The singleton holds no state, so calls do not affect one another.
 */
package com.obnovan.danmeng.util;

import android.app.Activity;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

/**
 * Shares a link (title, text, target url, thumbnail) to one platform through UMeng.
 */
public class ShareHelper {

    private static final ShareHelper instance = new ShareHelper();

    public static ShareHelper getInstance() {
        return instance;
    }

    /**
     * @param listener told of the result; may be null
     */
    public void share(Activity activity, SHARE_MEDIA media, String title, String content, String targetUrl,
                      UMImage image, UMShareListener listener) {
        // Returns as soon as the share is started; the outcome arrives only through listener.
        new ShareAction(activity).setPlatform(media).withTitle(title).withText(content)
                .withTargetUrl(targetUrl).withMedia(image).setCallback(listener).share();
    }
}
