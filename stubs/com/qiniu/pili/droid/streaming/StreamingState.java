// Stands in for Qiniu's PLDroidMediaStreaming SDK (com.qiniu.pili.droid.streaming), written from the
// app's calls: the states a manager reports to its StreamingStateChangedListener.
package com.qiniu.pili.droid.streaming;

public enum StreamingState {
    PREPARING,
    READY,
    CONNECTING,
    STREAMING,
    SHUTDOWN,
    IOERROR,
    UNKNOWN,
    /** extra: the camera id (Integer) that failed to open */
    OPEN_CAMERA_FAIL,
    /** extra: the push URL */
    INVALID_STREAMING_URL,
    /** extra: the push URL */
    UNAUTHORIZED_STREAMING_URL,
    /** extra: the camera id now in use (Integer) */
    CAMERA_SWITCHED,
    /** extra: whether the camera in use has a torch (Boolean) */
    TORCH_INFO
}
