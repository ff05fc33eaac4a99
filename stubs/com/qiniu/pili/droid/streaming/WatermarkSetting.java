// Stands in for Qiniu's PLDroidMediaStreaming SDK (com.qiniu.pili.droid.streaming), written from the
// app's calls: the picture laid over the pushed video.
package com.qiniu.pili.droid.streaming;

import android.content.Context;

public class WatermarkSetting {

    /**
     * This stub offers only SMALL and NORTH_EAST, unlike the SDK, which also has larger sizes and
     * the other three corners.
     */
    public enum WATERMARK_SIZE {
        SMALL
    }

    public enum WATERMARK_LOCATION {
        NORTH_EAST
    }

    private final Context context;
    private int resourceId;
    private WATERMARK_SIZE size = WATERMARK_SIZE.SMALL;
    /** 0 (transparent) to 255 */
    private int alpha = 255;
    private WATERMARK_LOCATION location = WATERMARK_LOCATION.NORTH_EAST;

    public WatermarkSetting(Context context) {
        this.context = context;
    }

    public WatermarkSetting setResourceId(int resourceId) {
        this.resourceId = resourceId;
        return this;
    }

    public WatermarkSetting setSize(WATERMARK_SIZE size) {
        this.size = size;
        return this;
    }

    public WatermarkSetting setAlpha(int alpha) {
        this.alpha = Math.max(0, Math.min(255, alpha));
        return this;
    }

    public WatermarkSetting setLocation(WATERMARK_LOCATION location) {
        this.location = location;
        return this;
    }

    @Override
    public String toString() {
        return "Watermark{res=" + resourceId + ",size=" + size + ",alpha=" + alpha + ",location=" + location + "}";
    }
}
