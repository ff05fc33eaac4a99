// Stands in for Qiniu's PLDroidMediaStreaming SDK (com.qiniu.pili.droid.streaming): the encoder and
// RTMP pusher behind both managers. It checks the stream it is given, reports its states on the main
// thread and counts what it sends; nothing leaves the device.
package com.qiniu.pili.droid.streaming;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

final class Pusher {

    private static final String TAG = "PLStreaming";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile StreamingStateChangedListener listener;
    private StreamingProfile profile;
    private boolean streaming;
    private boolean nativeLogging;
    private long videoFrames;
    private long videoBytes;
    private long audioFrames;
    private long audioBytes;
    private long lastVideoTimestamp = -1;
    private long lastAudioTimestamp = -1;

    void setListener(StreamingStateChangedListener listener) {
        this.listener = listener;
    }

    synchronized void setProfile(StreamingProfile profile) {
        this.profile = profile;
    }

    synchronized StreamingProfile getProfile() {
        return profile;
    }

    synchronized void setNativeLogging(boolean enabled) {
        this.nativeLogging = enabled;
    }

    /** posts a state to the listener on the main thread (the listener in place when it runs) */
    void report(final StreamingState state, final Object extra) {
        if (nativeLogging) {
            Log.d(TAG, "state " + state + (extra == null ? "" : " " + extra));
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                StreamingStateChangedListener l = listener;
                if (l != null) {
                    l.onStateChanged(state, extra);
                }
            }
        });
    }

    void post(Runnable r) {
        mainHandler.post(r);
    }

    void postDelayed(Runnable r, long delayMs) {
        mainHandler.postDelayed(r, delayMs);
    }

    /**
     * Connects to the push URL built from the profile's stream: CONNECTING then STREAMING. Without
     * a profile or stream nothing starts; a stream missing its host, hub or title is
     * INVALID_STREAMING_URL, a disabled one or one whose static security lacks the key is
     * UNAUTHORIZED_STREAMING_URL.
     */
    synchronized boolean start() {
        if (streaming) {
            return true;
        }
        if (profile == null || profile.getStream() == null) {
            Log.e(TAG, "startStreaming: no stream in the profile");
            return false;
        }
        StreamingProfile.Stream stream = profile.getStream();
        String url = stream.getPublishUrl();
        if (url == null) {
            report(StreamingState.INVALID_STREAMING_URL, url);
            return false;
        }
        if (stream.isDisabled() || ("static".equals(stream.getPublishSecurity()) && stream.getPublishKey().isEmpty())) {
            report(StreamingState.UNAUTHORIZED_STREAMING_URL, url);
            return false;
        }
        streaming = true;
        lastVideoTimestamp = -1;
        lastAudioTimestamp = -1;
        report(StreamingState.CONNECTING, null);
        report(StreamingState.STREAMING, null);
        Log.i(TAG, "pushing to " + url);
        return true;
    }

    /** ends the push with SHUTDOWN; false when it was not pushing */
    synchronized boolean stop() {
        if (!streaming) {
            return false;
        }
        streaming = false;
        Log.i(TAG, "push ended: " + videoFrames + " video and " + audioFrames + " audio frames, "
                + (videoBytes + audioBytes) + " bytes");
        report(StreamingState.SHUTDOWN, null);
        return true;
    }

    synchronized boolean isStreaming() {
        return streaming;
    }

    /** one encoded-and-sent video frame; frames out of time order or outside a push are dropped */
    synchronized boolean sendVideo(byte[] data, long timestamp) {
        if (!streaming || data == null || timestamp < lastVideoTimestamp) {
            return false;
        }
        lastVideoTimestamp = timestamp;
        videoFrames++;
        videoBytes += data.length;
        return true;
    }

    synchronized boolean sendAudio(byte[] data, long timestamp, boolean endOfStream) {
        if (!streaming || data == null || timestamp < lastAudioTimestamp) {
            return false;
        }
        lastAudioTimestamp = timestamp;
        audioFrames++;
        audioBytes += data.length;
        if (endOfStream) {
            Log.i(TAG, "audio end of stream after " + audioFrames + " frames");
        }
        return true;
    }
}
