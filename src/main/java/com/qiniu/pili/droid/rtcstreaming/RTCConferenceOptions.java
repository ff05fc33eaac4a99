/*
 * Holds the settings as private fields with fixed starting values and read-only getters; nothing
 * in this class changes them once the object is built.
 */
package com.qiniu.pili.droid.rtcstreaming;

/***
 * 连麦会议参数：码率范围、编码尺寸及帧率、硬编、重连次数及连接超时
 */
public class RTCConferenceOptions {

    /**
     * Bitrates in bits per second; the range is applied only when both bounds are positive.
     */
    private int minVideoBitrate = 300 * 1000;
    /**
     * The defaults give a range of 300000 to 800000 bits per second; both bounds are positive, so
     * the range is used.
     */
    private int maxVideoBitrate = 800 * 1000;

    /**
     * The encoding size is applied only when both sides are positive; 0 keeps the engine's size.
     */
    private int videoEncodingWidth = 368;
    /**
     * The default size is 368 wide by 640 high, a portrait frame.
     */
    private int videoEncodingHeight = 640;
    private int videoEncodingFps = 15;
    private boolean hwCodecEnabled = false;
    /**
     * By default there are 3 reconnect attempts, and connecting waits 5000 ms.
     */
    private int reconnectTimes = 3;
    /** milliseconds */
    private int connectTimeout = 5000;

    public int getMinVideoBitrate() {
        return minVideoBitrate;
    }

    public int getMaxVideoBitrate() {
        return maxVideoBitrate;
    }

    public int getVideoEncodingWidth() {
        return videoEncodingWidth;
    }

    public int getVideoEncodingHeight() {
        return videoEncodingHeight;
    }

    public int getVideoEncodingFps() {
        return videoEncodingFps;
    }

    public boolean isHWCodecEnabled() {
        return hwCodecEnabled;
    }

    public int getReconnectTimes() {
        return reconnectTimes;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }
}
