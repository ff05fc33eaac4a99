// Stands in for Qiniu's PLDroidMediaStreaming SDK (com.qiniu.pili.droid.streaming), written from the
// app's calls: camera preview frames (NV21), delivered on the camera thread.
package com.qiniu.pili.droid.streaming;

import android.hardware.Camera;

public interface StreamingPreviewCallback {
    boolean onPreviewFrame(byte[] data, int width, int height);

    void onPreviewFrame(byte[] data, Camera camera);
}
