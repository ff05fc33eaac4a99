// Stand-in for the PLDroid player engine (com.pili.pldroid.player.PLMediaPlayer), a plain player
// device: it decodes nothing. An empty or malformed URL (not http, https or rtmp with a host) is
// ERROR_CODE_INVALID_URI. Otherwise it opens the stream by asking the stream's host for its path
// over HTTP (an rtmp:// URL is asked over http:// at the same host and path, through the JVM's
// proxy setting like every request of the app): 200 is prepared, 404 is ERROR_CODE_404_NOT_FOUND,
// no answer is ERROR_CODE_IO_ERROR. An HLS playlist's #EXTINF segments give a video's length.
// On start it reports buffering start/end and rendering start. While a live stream plays, its
// host is asked again every WATCH_INTERVAL ms: a stream gone (404) ends the playback (completion),
// no answer is ERROR_CODE_IO_ERROR; a video completes when its length has played. Play time runs
// on the uptime clock while playing. Every report goes to the listeners on the main looper; stop
// and release end it.
package com.pili.pldroid.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class PLMediaPlayer {

    public static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;
    public static final int MEDIA_INFO_BUFFERING_START = 701;
    public static final int MEDIA_INFO_BUFFERING_END = 702;
    public static final int ERROR_CODE_INVALID_URI = -2;
    public static final int ERROR_CODE_IO_ERROR = -5;
    public static final int ERROR_CODE_404_NOT_FOUND = -875574520;

    /** How often the host of a live stream being played is asked whether the stream goes on. */
    static final long WATCH_INTERVAL = 2000;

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

    private enum State { IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, PLAYBACK_COMPLETED, STOPPED, ERROR, RELEASED }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final boolean live;
    private volatile State state = State.IDLE;
    private String path;
    private boolean rendered;
    /** Play time before the current run, and the uptime the current run began. */
    private long basePosition;
    private long runStart;
    /** A video's length from its playlist (ms); 0 for a live stream or when unknown. */
    private long duration;

    private OnPreparedListener onPreparedListener;
    private OnInfoListener onInfoListener;
    private OnErrorListener onErrorListener;
    private OnCompletionListener onCompletionListener;

    /**
     * The Context argument is ignored in this stub, and of the options only live-streaming is
     * read. The PLDroid player also applies its other settings, such as its timeouts and its
     * choice of decoder.
     */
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
        if (!canOpen(path)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (state == State.PREPARING) {
                        fail(ERROR_CODE_INVALID_URI);
                    }
                }
            });
            return;
        }
        ask(new Answer() {
            @Override
            public void on(int status, long length) {
                if (state != State.PREPARING) {
                    return;
                }
                if (status != 200) {
                    fail(status == 404 ? ERROR_CODE_404_NOT_FOUND : ERROR_CODE_IO_ERROR);
                    return;
                }
                state = State.PREPARED;
                basePosition = 0;
                duration = live ? 0 : length;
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
        watch();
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
        handler.removeCallbacks(watchTask);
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
        if (state == State.STARTED) {
            watch();
        }
    }

    public boolean isPlaying() {
        return state == State.STARTED;
    }

    /** A video's length from its playlist; 0 (unknown) for a live stream. */
    public long getDuration() {
        return duration;
    }

    public long getCurrentPosition() {
        if (state == State.STARTED) {
            long position = basePosition + (SystemClock.uptimeMillis() - runStart);
            return duration > 0 ? Math.min(position, duration) : position;
        }
        return basePosition;
    }

    /** While playing: a live stream's host is asked again in WATCH_INTERVAL, a video ends at its length. */
    private final Runnable watchTask = new Runnable() {
        @Override
        public void run() {
            if (state != State.STARTED) {
                return;
            }
            if (!live) {
                complete();
                return;
            }
            ask(new Answer() {
                @Override
                public void on(int status, long length) {
                    if (state != State.STARTED) {
                        return;
                    }
                    if (status == 200) {
                        watch();
                    } else if (status == 404) {
                        complete();
                    } else {
                        fail(ERROR_CODE_IO_ERROR);
                    }
                }
            });
        }
    };

    private void watch() {
        handler.removeCallbacks(watchTask);
        if (live) {
            handler.postDelayed(watchTask, WATCH_INTERVAL);
        } else if (duration > 0) {
            handler.postDelayed(watchTask, Math.max(0, duration - getCurrentPosition()));
        }
    }

    private void complete() {
        basePosition = getCurrentPosition();
        state = State.PLAYBACK_COMPLETED;
        if (onCompletionListener != null) {
            onCompletionListener.onCompletion(this);
        }
    }

    private interface Answer {
        /** status: the HTTP status, or -1 when the host gave no answer; length: the playlist's length (ms) */
        void on(int status, long length);
    }

    /** Asks the stream's host for the path on a worker thread; the answer comes on the main looper. */
    private void ask(final Answer answer) {
        final String url = path.trim().replaceFirst("(?i)^rtmp://", "http://");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                int status = -1;
                long length = 0;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    // These timeouts are fixed at 5000 ms in this stub, whatever the options say.
                    // The PLDroid player takes its prepare timeout from its options instead.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    status = connection.getResponseCode();
                    if (status == 200) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                        for (String line; (line = in.readLine()) != null; ) {
                            if (line.startsWith("#EXTINF:")) {
                                String seconds = line.substring(8).split(",")[0].trim();
                                length += (long) (Double.parseDouble(seconds) * 1000);
                            }
                        }
                        in.close();
                    }
                } catch (IOException | RuntimeException e) {
                    status = -1;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                final int finalStatus = status;
                final long finalLength = length;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        answer.on(finalStatus, finalLength);
                    }
                });
            }
        }, "PLMediaPlayer-stream");
        thread.setDaemon(true);
        thread.start();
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
