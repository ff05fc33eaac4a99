// Stand-in for the Umeng social SDK's share image (com.umeng.socialize.media.UMImage): the
// thumbnail of a share, given as a URL or as a drawable resource of the app.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    private final String url;
    private final int resId;

    public UMImage(Context context, String url) {
        this.url = url;
        this.resId = 0;
    }

    public UMImage(Context context, int resId) {
        this.url = null;
        this.resId = resId;
    }

    @Override
    public String toString() {
        return url != null ? url : "res:0x" + Integer.toHexString(resId);
    }
}
