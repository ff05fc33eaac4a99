// Stands in for Qiniu's PLDroidMediaStreaming SDK (com.qiniu.pili.droid.streaming), written from the
// app's calls: which encoders a manager uses.
package com.qiniu.pili.droid.streaming;

/**
 * The SDK's enum has more codec combinations than these two.
 */
public enum AVCodecType {
    /** the device's hardware encoders; what a camera manager uses unless told otherwise */
    HW_VIDEO_WITH_HW_AUDIO_CODEC,
    SW_VIDEO_WITH_SW_AUDIO_CODEC
}
