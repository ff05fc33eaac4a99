// Stands in for Qiniu's PLDroidMediaStreaming SDK (com.qiniu.pili.droid.streaming), written from the
// app's calls: the encoder and RTMP pusher for frames the caller supplies (no camera). prepare()
// reports PREPARING then READY, startStreaming(config) CONNECTING then STREAMING, stopStreaming()
// SHUTDOWN, all on the main thread.
package com.qiniu.pili.droid.streaming;

import android.content.Context;
import android.util.Log;

public class StreamingManager {

    private static final String TAG = "StreamingManager";

    private final Context context;
    private final AVCodecType codecType;
    private final Pusher pusher = new Pusher();
    private StreamStatusCallback streamStatusCallback;
    private VideoSourceConfig sourceConfig;
    private boolean prepared;
    private boolean paused;
    private boolean destroyed;

    public StreamingManager(Context context, AVCodecType codecType) {
        StreamingEnv.requireContext();
        this.context = context;
        this.codecType = codecType;
    }

    public void setStreamingStateListener(StreamingStateChangedListener listener) {
        pusher.setListener(listener);
    }

    /**
     * The callback is only stored; nothing in this stub reports status to it.
     */
    public synchronized void setStreamStatusCallback(StreamStatusCallback callback) {
        this.streamStatusCallback = callback;
    }

    public synchronized boolean prepare(StreamingProfile profile) {
        if (destroyed) {
            return false;
        }
        pusher.setProfile(profile);
        prepared = true;
        paused = false;
        Log.i(TAG, "prepare " + codecType + " " + profile);
        pusher.report(StreamingState.PREPARING, null);
        pusher.report(StreamingState.READY, null);
        return true;
    }

    public synchronized boolean resume() {
        if (!prepared || destroyed) {
            return false;
        }
        if (paused) {
            paused = false;
            pusher.report(StreamingState.READY, null);
        }
        return true;
    }

    public synchronized void pause() {
        if (prepared && !paused) {
            paused = true;
            pusher.stop();
        }
    }

    public synchronized void destroy() {
        pause();
        destroyed = true;
        prepared = false;
    }

    /** pushes frames described by config; false before prepare, while paused or without a valid stream */
    public synchronized boolean startStreaming(VideoSourceConfig config) {
        if (!prepared || paused || destroyed || config == null) {
            return false;
        }
        sourceConfig = config;
        Log.i(TAG, "source " + config);
        return pusher.start();
    }

    public boolean stopStreaming() {
        return pusher.stop();
    }

    public void setStreamingProfile(StreamingProfile profile) {
        pusher.setProfile(profile);
    }

    public void setNativeLoggingEnabled(boolean enabled) {
        pusher.setNativeLogging(enabled);
    }

    /** pushes one video frame (nanosecond timestamp) while streaming */
    public boolean sendVideoFrame(byte[] data, long timestampNs) {
        return pusher.sendVideo(data, timestampNs);
    }

    /** pushes one audio frame (microsecond timestamp) while streaming */
    public boolean sendAudioFrame(byte[] data, long timestampUs, boolean endOfStream) {
        return pusher.sendAudio(data, timestampUs, endOfStream);
    }
}
