package com.qiniu.pili.droid.rtcstreaming;

/***
 * 连麦会议状态回调
 */
public interface RTCConferenceStateChangedListener {
    /**
     * @param state 新状态
     * @param extra 附加的错误码，没有时为 0
     */
    void onConferenceStateChanged(RTCConferenceState state, int extra);
}
