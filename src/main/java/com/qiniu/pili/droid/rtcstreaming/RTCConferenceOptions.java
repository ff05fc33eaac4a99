package com.qiniu.pili.droid.rtcstreaming;

/***
 * 连麦会议参数：码率范围、编码尺寸及帧率、硬编、重连次数及连接超时
 */
public class RTCConferenceOptions {

    /**
     * Bitrates in bits per second; the range is applied only when both bounds are positive.
     */
    private int minVideoBitrate = 300 * 1000;
    private int maxVideoBitrate = 800 * 1000;

    /**
     * The encoding size is applied only when both sides are positive; 0 keeps the engine's size.
     */
    private int videoEncodingWidth = 368;
    private int videoEncodingHeight = 640;
    private int videoEncodingFps = 15;
    private boolean hwCodecEnabled = false;
    private int reconnectTimes = 3;
    /** milliseconds */
    private int connectTimeout = 5000;

    public int getMinVideoBitrate() {
        return minVideoBitrate;
    }

    public int getMaxVideoBitrate() {
        return maxVideoBitrate;
    }

    /***
     * 设置码率范围
     * @param minBitrate 最小码率 bps
     * @param maxBitrate 最大码率 bps
     */
    public void setVideoBitrateRange(int minBitrate, int maxBitrate) {
        this.minVideoBitrate = minBitrate;
        this.maxVideoBitrate = maxBitrate;
    }

    public int getVideoEncodingWidth() {
        return videoEncodingWidth;
    }

    public int getVideoEncodingHeight() {
        return videoEncodingHeight;
    }

    /***
     * 设置连麦视频的编码尺寸
     */
    public void setVideoEncodingSize(int width, int height) {
        this.videoEncodingWidth = width;
        this.videoEncodingHeight = height;
    }

    public int getVideoEncodingFps() {
        return videoEncodingFps;
    }

    public void setVideoEncodingFps(int fps) {
        this.videoEncodingFps = fps;
    }

    public boolean isHWCodecEnabled() {
        return hwCodecEnabled;
    }

    public void setHWCodecEnabled(boolean enabled) {
        this.hwCodecEnabled = enabled;
    }

    public int getReconnectTimes() {
        return reconnectTimes;
    }

    public void setReconnectTimes(int times) {
        this.reconnectTimes = times;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    /***
     * @param timeoutMs 连接超时，毫秒
     */
    public void setConnectTimeout(int timeoutMs) {
        this.connectTimeout = timeoutMs;
    }
}
