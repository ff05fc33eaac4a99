// Stands in for Qiniu's PLDroidMediaStreaming SDK (com.qiniu.pili.droid.streaming), written from the
// app's calls: the app only hands it to the managers, which keep it.
package com.qiniu.pili.droid.streaming;

/**
 * Empty here, and nothing ever calls it; the SDK's version receives periodic status reports for
 * the push.
 */
public interface StreamStatusCallback {
}
