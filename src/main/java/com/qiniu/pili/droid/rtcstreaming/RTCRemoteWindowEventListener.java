/*
 * Two callbacks, each pairing a remote user's id with the window their video enters or leaves.
 */
package com.qiniu.pili.droid.rtcstreaming;

/***
 * 远端窗口事件：远端用户的视频显示到窗口上，或从窗口上移除
 */
public interface RTCRemoteWindowEventListener {
    void onRemoteWindowAttached(RTCVideoWindow window, String remoteUserId);

    void onRemoteWindowDetached(RTCVideoWindow window, String remoteUserId);
}
