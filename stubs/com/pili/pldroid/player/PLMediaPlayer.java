// Stand-in for the PLDroid player engine (com.pili.pldroid.player.PLMediaPlayer), a plain player
// device: it decodes nothing. For a URL it can open (a non-empty http, https or rtmp URL with a
// host) it reports prepared, and on start buffering start/end and rendering start; for an empty
// or malformed URL it reports ERROR_CODE_INVALID_URI. Play time runs on the uptime clock while
// playing. Every report goes to the listeners on the main looper; stop and release end it.
package com.pili.pldroid.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

public class PLMediaPlayer {

    public static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    public static final int MEDIA_INFO_BUFFERING_START = 701;
    public static final int MEDIA_INFO_BUFFERING_END = 702;
    public static final int ERROR_CODE_INVALID_URI = -2;

    public interface OnPreparedListener {
        void onPrepared(PLMediaPlayer player);
    }

    public interface OnInfoListener {
        boolean onInfo(PLMediaPlayer player, int what, int extra);
    }

    public interface OnErrorListener {
        boolean onError(PLMediaPlayer player, int errorCode);
    }

    public interface OnCompletionListener {
        void onCompletion(PLMediaPlayer player);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(PLMediaPlayer player, int width, int height);
    }

    private enum State { IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, ERROR, RELEASED }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final boolean live;
    private volatile State state = State.IDLE;
    private String path;
    private boolean rendered;
    /** Play time before the current run, and the uptime the current run began. */
    private long basePosition;
    private long runStart;

    private OnPreparedListener onPreparedListener;
    private OnInfoListener onInfoListener;
    private OnErrorListener onErrorListener;
    private OnCompletionListener onCompletionListener;

    public PLMediaPlayer(Context context, AVOptions options) {
        live = options != null && options.getInteger("live-streaming", 0) == 1;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setDataSource(String path) {
        checkState(state == State.IDLE, "setDataSource");
        this.path = path;
        state = State.INITIALIZED;
    }

    /** Opens the URL; the outcome (prepared, or an error) is reported on the main looper. */
    public void prepareAsync() {
        checkState(state == State.INITIALIZED || state == State.STOPPED, "prepareAsync");
        state = State.PREPARING;
        final boolean openable = canOpen(path);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state != State.PREPARING) {
                    return;
                }
                if (!openable) {
                    fail(ERROR_CODE_INVALID_URI);
                    return;
                }
                state = State.PREPARED;
                basePosition = 0;
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(PLMediaPlayer.this);
                }
            }
        });
    }

    public void start() {
        if (state != State.PREPARED && state != State.PAUSED) {
            return;
        }
        state = State.STARTED;
        runStart = SystemClock.uptimeMillis();
        if (!rendered) {
            rendered = true;
            postInfo(MEDIA_INFO_BUFFERING_START);
            postInfo(MEDIA_INFO_BUFFERING_END);
            postInfo(MEDIA_INFO_VIDEO_RENDERING_START);
        }
    }

    public void pause() {
        if (state != State.STARTED) {
            return;
        }
        basePosition = getCurrentPosition();
        state = State.PAUSED;
    }

    public void stop() {
        if (state == State.RELEASED) {
            return;
        }
        basePosition = getCurrentPosition();
        handler.removeCallbacksAndMessages(null);
        state = State.STOPPED;
        rendered = false;
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        state = State.RELEASED;
        onPreparedListener = null;
        onInfoListener = null;
        onErrorListener = null;
        onCompletionListener = null;
    }

    /** A live stream can't seek. */
    public void seekTo(long position) {
        if (live || (state != State.PREPARED && state != State.STARTED && state != State.PAUSED)) {
            return;
        }
        basePosition = Math.max(0, position);
        runStart = SystemClock.uptimeMillis();
    }

    public boolean isPlaying() {
        return state == State.STARTED;
    }

    /** The stand-in reads no media, so the length is unknown (0), as for a live stream. */
    public long getDuration() {
        return 0;
    }

    public long getCurrentPosition() {
        if (state == State.STARTED) {
            return basePosition + (SystemClock.uptimeMillis() - runStart);
        }
        return basePosition;
    }

    private void postInfo(final int what) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (state == State.STARTED || state == State.PAUSED) {
                    if (onInfoListener != null) {
                        onInfoListener.onInfo(PLMediaPlayer.this, what, 0);
                    }
                }
            }
        });
    }

    /** An error the listener doesn't handle ends the playback as a completion. */
    private void fail(int errorCode) {
        state = State.ERROR;
        boolean handled = onErrorListener != null && onErrorListener.onError(this, errorCode);
        if (!handled && onCompletionListener != null) {
            onCompletionListener.onCompletion(this);
        }
    }

    private void checkState(boolean ok, String call) {
        if (!ok) {
            throw new IllegalStateException(call + " called in state " + state);
        }
    }

    private static boolean canOpen(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        Uri uri = Uri.parse(path.trim());
        String scheme = uri.getScheme();
        if (scheme == null) {
            return false;
        }
        scheme = scheme.toLowerCase();
        return (scheme.equals("http") || scheme.equals("https") || scheme.equals("rtmp"))
                && !TextUtils.isEmpty(uri.getHost());
    }
}
