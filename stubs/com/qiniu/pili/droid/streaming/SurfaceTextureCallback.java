// Stands in for Qiniu's PLDroidMediaStreaming SDK (com.qiniu.pili.droid.streaming), written from the
// app's calls: the preview's GL surface events, called on the GL thread of the preview view.
package com.qiniu.pili.droid.streaming;

public interface SurfaceTextureCallback {
    void onSurfaceCreated();

    void onSurfaceChanged(int width, int height);

    void onSurfaceDestroyed();

    /** returns the texture to show in place of texId */
    int onDrawFrame(int texId, int width, int height, float[] transformMatrix);
}
