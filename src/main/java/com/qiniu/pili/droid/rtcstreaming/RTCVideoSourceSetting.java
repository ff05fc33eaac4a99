/*
 * Holds one video input description: size, rotation, mirroring and pixel format. Setters return
 * this so calls can be chained. The format is kept both as its int constant and as the matching
 * FakeVideoCapturer frame type.
 */
package com.qiniu.pili.droid.rtcstreaming;

import cn.priladex.media.FakeVideoCapturer;

/***
 * 视频输入源配置：尺寸、旋转角度、镜像及数据格式
 */
public class RTCVideoSourceSetting {

    /**
     * I420輸入格式
     */
    public static final int VIDEO_SOURCE_FORMAT_I420 		= 0;

    /**
     * NV21輸入格式
     */
    public static final int VIDEO_SOURCE_FORMAT_NV21		= 1;

    /**
     * Indexed by the format constant, so its order must match I420 at 0 and NV21 at 1.
     */
    private static final FakeVideoCapturer.FrameType[] inputSourceTypes = new FakeVideoCapturer.FrameType[] {
            FakeVideoCapturer.FrameType.ft_I420,
            FakeVideoCapturer.FrameType.ft_NV21
    };

    /**
     * A new setting is 0x0, unrotated, unmirrored and in I420 until the setters change it.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    private int videoRotation = 0;
    private boolean videoMirror = false;
    private int videoFormat = VIDEO_SOURCE_FORMAT_I420;
    private FakeVideoCapturer.FrameType inputSourceType = FakeVideoCapturer.FrameType.ft_I420;

    public RTCVideoSourceSetting () {
    }

    /***
     * 设置视频的 宽、高
     * @param width 宽
     * @param height 高
     * @return 当前对象
     */
    public RTCVideoSourceSetting setVideoSize(int width, int height) {
        this.videoWidth = width;
        this.videoHeight = height;
        return this;
    }

    /***
     * 设置视频旋转角度
     * @param rotation 0 90 180 270
     * @return 当前对象
     */
    public RTCVideoSourceSetting setVideoRotation(int rotation) {
        // The value is not checked. The managers only treat 0 and 180 as unrotated when choosing
        // the push size.
        this.videoRotation = rotation;
        return this;
    }

    /***
     * 设置视频是否以镜像输入
     * @param isMirror
     * @return 当前对象
     */
    public RTCVideoSourceSetting setVideoMirror(boolean isMirror) {
        this.videoMirror = isMirror;
        return this;
    }

    /***
     * 设置视频的输入格式
     * 其中：
     * VIDEO_SOURCE_FORMAT_I420 代表以YUV 420，且y于uv两个部分分开摆放
     * VIDEO_SOURCE_FORMAT_NV21 代表以YUV 420，且y于uv两个部分uv交叉摆放
     *
     * @param format
     * @return 当前对象
     */
    public RTCVideoSourceSetting setVideoFormat(int format) {
        // The format must be 0 or 1. Any other value throws ArrayIndexOutOfBoundsException, and by
        // then videoFormat has already changed while inputSourceType has not.
        this.videoFormat = format;
        this.inputSourceType = inputSourceTypes[format];
        return this;
    }

    public int getVideoWidth() {
        return this.videoWidth;
    }

    public int getVideoHeight() {
        return this.videoHeight;
    }

    public int getVideoRotation() {
        return this.videoRotation;
    }

    public int getVideoFormat() {
        return this.videoFormat;
    }

    public boolean isVideoMirror() {
        return videoMirror;
    }

    public FakeVideoCapturer.FrameType getInputSourceType() {
        return this.inputSourceType;
    }

}
