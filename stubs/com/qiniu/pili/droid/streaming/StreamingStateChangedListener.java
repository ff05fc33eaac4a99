// Stands in for Qiniu's PLDroidMediaStreaming SDK (com.qiniu.pili.droid.streaming), written from the
// app's calls. States are delivered on the main thread.
package com.qiniu.pili.droid.streaming;

public interface StreamingStateChangedListener {
    void onStateChanged(StreamingState state, Object extra);
}
