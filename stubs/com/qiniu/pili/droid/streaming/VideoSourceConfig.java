// Stands in for Qiniu's PLDroidMediaStreaming SDK (com.qiniu.pili.droid.streaming), written from the
// app's calls: what the caller of StreamingManager feeds (size, rotation, mirror, pixel format).
package com.qiniu.pili.droid.streaming;

public class VideoSourceConfig {

    int width;
    int height;
    int rotation;
    boolean mirror;
    /** the pixel format code the caller gives (2 = NV21, 3 = I420 in the callers) */
    int format;

    public void setVideoSourceSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setVideoSourceRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setVideoSourceMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setVideoSourceFormat(int format) {
        this.format = format;
    }

    @Override
    public String toString() {
        return "VideoSourceConfig{" + width + "x" + height + ",rotation=" + rotation + ",mirror=" + mirror
                + ",format=" + format + "}";
    }
}
