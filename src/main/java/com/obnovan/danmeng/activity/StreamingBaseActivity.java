/*
 * Base screen for camera live streaming: onCreate fixes portrait mode, keeps the screen on with a
 * full wake lock and parses a fixed JSON stream description. The streaming manager field is used
 * here but assigned elsewhere; the lifecycle methods call it only when it is non-null. The library
 * reports states to onStateChanged, and READY marks the stream ready, reads the maximum zoom and
 * calls setStreaming(true). setStreaming posts a delayed message to a main-looper handler, and
 * that handler starts streaming on a new thread. Tap and pinch gestures reach the manager only
 * while the stream is ready. onPause clears readiness and drops pending messages.
 */
package com.obnovan.danmeng.activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.ui.RotateLayout;
import com.obnovan.danmeng.view.CameraPreviewFrameView;
import com.qiniu.pili.droid.streaming.CameraStreamingSetting;
import com.qiniu.pili.droid.streaming.MediaStreamingManager;
import com.qiniu.pili.droid.streaming.MicrophoneStreamingSetting;
import com.qiniu.pili.droid.streaming.StreamingEnv;
import com.qiniu.pili.droid.streaming.StreamingState;
import com.qiniu.pili.droid.streaming.StreamingStateChangedListener;

import org.json.JSONException;
import org.json.JSONObject;

public class StreamingBaseActivity extends FragmentActivity implements
        CameraPreviewFrameView.GestureListener, StreamingStateChangedListener {

    /**
     * Protected so subclasses can post start and stop requests to the handler too.
     */
    protected static final int MSG_START_STREAM = 0;
    protected static final int MSG_STOP_STREAM = 1;


    private static final int MSG_ZOOM = 2;
    private static final int MSG_TOGGLE_BEAUTY = 4;
    /**
     * A zoom message is sent only when none is pending, and onScale keeps updating zoomValue until
     * then. So pinch updates within this window are merged and the last value is applied.
     */
    private static final int ZOOM_DELAY_MS = 33;
    private static final String TAG = "StreamingBaseActivity";
    protected JSONObject streamInfo;
    protected MediaStreamingManager streamingManager;
    protected MicrophoneStreamingSetting microphoneSetting;
    protected boolean streamingStarted = false;
    /**
     * True from the READY state until onPause, and it gates every gesture forwarded to the
     * manager.
     */
    protected boolean streamReady = false;
    /**
     * Latest human-readable status, written by the state callback and by a failed start.
     */
    protected String statusMessage;
    private PowerManager.WakeLock wakeLock;
    private RotateLayout focusIndicatorLayout;

    private boolean beautyEnabled = false;
    private int zoomValue = 0;
    private int maxZoom = 0;
    private static final int MSG_RESERVED = 3;
    /**
     * Bound to the main looper so every message runs on the UI thread, whatever thread posts it.
     */
    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // This message toggles: when not started it starts streaming, and when already
                // started it stops instead.
                case MSG_START_STREAM:
                    if (!streamingStarted) {
                        // startStreaming runs on a new thread, so the handler does not wait for
                        // its result.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                boolean res = streamingManager.startStreaming();
                                // The flag is set before the result is checked and is put back to
                                // false, with an error status, when the start returns false.
                                streamingStarted = true;
                                Log.i(TAG, "streaming res:" + res);
                                if (!res) {
                                    streamingStarted = false;
                                    statusMessage = "初始化直播流出错，请检查你的网络设置！";
                                }
                            }
                        }).start();
                    } else {
                        streamingStarted = false;
                        streamingManager.stopStreaming();
                    }
                    break;
                case MSG_STOP_STREAM:
                    streamingStarted = false;
                    streamingManager.stopStreaming();
                    break;
                case MSG_TOGGLE_BEAUTY:
                    // The flag is flipped first, then the matching filter type is applied: beauty
                    // when on, none when off.
                    beautyEnabled = !beautyEnabled;
                    streamingManager.setVideoFilterType(beautyEnabled ? CameraStreamingSetting.VIDEO_FILTER_TYPE.VIDEO_FILTER_BEAUTY : CameraStreamingSetting.VIDEO_FILTER_TYPE.VIDEO_FILTER_NONE);
                    break;
                case MSG_ZOOM:
                    // Applies whichever zoomValue onScale computed last, not the value present
                    // when the message was posted.
                    streamingManager.setZoomValue(zoomValue);
                    break;
                default:
                    Log.e(TAG, "Invalid message");
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets up the streaming environment with the application context before any manager use in
        // this screen.
        StreamingEnv.init(getApplicationContext());

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The lock is acquired in onResume and released in onPause, so those two calls must stay
        // paired.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "StreamingBaseActivity");

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // If parsing fails, only the stack trace is printed and streamInfo stays null.
        try {
            /**
             * 使用测试参数构建直播流信息
             */
            streamInfo = new JSONObject(
                    "{\"id\":\"z1.demohub.55f64b1ceb6f92136500068c\",\"createdAt\":\"2015-09-14T04:20:44.225Z\",\"updatedAt\":\"2015-09-14T04:20:44.225Z\",\"title\":\"55f64b1ceb6f92136500068c\",\"hub\":\"demohub\",\"disabled\":false,\"publishKey\":\"YOUR_PUBLISH_KEY\",\"publishSecurity\":\"dynamic\",\"hosts\":{\"publish\":{\"rtmp\":\"publish.stream.example\"},\"live\":{\"hdl\":\"live-hdl.stream.example\",\"hls\":\"live-hls.stream.example\",\"http\":\"live-hls.stream.example\",\"rtmp\":\"live-rtmp.stream.example\"},\"playback\":{\"hls\":\"playback.stream.example\",\"http\":\"playback.stream.example\"},\"play\":{\"http\":\"live-hls.stream.example\",\"rtmp\":\"live-rtmp.stream.example\"}}}"
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        wakeLock.acquire();
        if (streamingManager != null) {
            streamingManager.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        wakeLock.release();
        // Gestures are ignored from here until the next READY state.
        streamReady = false;
        if (streamingManager != null) {
            streamingManager.pause();
            streamingStarted = false;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // You must invoke handler.removeCallbacksAndMessages() when you do not use it any more.
        // Otherwise it will cause memory leaks.

        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (streamingManager != null) {
            streamingManager.destroy();
        }
    }

    /**
     * Acts only when the request differs from streamingStarted, and sends the message after a 50
     * ms delay. A pending start is removed first, so two quick enable calls leave one start
     * message.
     */
    public void setStreaming(boolean enable) {
        if (enable && !streamingStarted) {
            handler.removeMessages(MSG_START_STREAM);
            handler.sendMessageDelayed(handler.obtainMessage(MSG_START_STREAM), 50);
        } else if (!enable && streamingStarted) {
            handler.removeMessages(MSG_START_STREAM);
            // The queued start is removed so it cannot run after the stop.
            handler.sendMessageDelayed(handler.obtainMessage(MSG_STOP_STREAM), 50);
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        Log.i(TAG, "onSingleTapUp X:" + e.getX() + ",Y:" + e.getY());
        // Returns true to consume the tap only when it was forwarded to the manager.
        if (streamReady) {
            streamingManager.doSingleTapUp((int) e.getX(), (int) e.getY());
            return true;
        }
        return false;
    }

    @Override
    public boolean onScale(float factor) {
        if (streamReady) {
            if (streamingManager.isZoomSupported()) {
                // The pinch factor is scaled by maxZoom and clamped to 0..maxZoom. With maxZoom
                // 40: factor 0.49 gives 19.6, truncated to 19; factor 1.3 gives 52, cut to 40; a
                // negative factor gives 0.
                zoomValue = (int) (factor * maxZoom);
                zoomValue = Math.min(zoomValue, maxZoom);
                zoomValue = Math.max(0, zoomValue);
                Log.d(TAG, "zoom ongoing, scale: " + zoomValue + ",factor:" + factor + ",maxZoom:" + maxZoom);
                // Returns true only when a new zoom message is posted. While one is still pending,
                // the value is updated but false is returned.
                if (!handler.hasMessages(MSG_ZOOM)) {
                    handler.sendMessageDelayed(handler.obtainMessage(MSG_ZOOM), ZOOM_DELAY_MS);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Looks the views up once and registers them with the manager. It needs a non-null manager and
     * a layout that contains both ids, and later calls do nothing.
     */
    protected void initFocusIndicator() {
        if (focusIndicatorLayout == null) {
            focusIndicatorLayout = findViewById(R.id.focus_indicator_rotate_layout);
            streamingManager.setFocusAreaIndicator(
                    focusIndicatorLayout,
                    focusIndicatorLayout.findViewById(R.id.focus_indicator)
            );
        }
    }

    @Override
    public void onStateChanged(StreamingState state, Object extra) {
        Log.i(TAG, "onStateChanged state:" + state);
        // Placeholder text that the matching cases overwrite. For the three error states and the
        // default it stays as is.
        statusMessage = "onStateChanged !";
        switch (state) {
            case PREPARING:
                statusMessage = "直播初始化...";
                break;
            case READY:
                streamReady = true;
                // maxZoom is read here because onScale scales by it and gives 0 before READY.
                maxZoom = streamingManager.getMaxZoom();
                statusMessage = "直播初始化完毕...";
                setStreaming(true);
                break;
            case CONNECTING:
                statusMessage = "直播服务器连接中...";
                break;
            case STREAMING:
                statusMessage = "直播中...";
                break;
            case SHUTDOWN:
                statusMessage = "直播关闭...";
                break;
            case IOERROR:
                statusMessage = "直播端口io错误...";
                break;
            case UNKNOWN:
                statusMessage = "未知错误...";
                break;
            case OPEN_CAMERA_FAIL:
                // Error states only log the extra value and leave the status text untouched.
                Log.e(TAG, "Open Camera Fail. id:" + extra);
                break;
            case INVALID_STREAMING_URL:
                Log.e(TAG, "Invalid streaming url:" + extra);
                break;
            case UNAUTHORIZED_STREAMING_URL:
                Log.e(TAG, "Unauthorized streaming url:" + extra);
                break;
            default:
                break;
        }
        Log.d(TAG, statusMessage);
    }
}
