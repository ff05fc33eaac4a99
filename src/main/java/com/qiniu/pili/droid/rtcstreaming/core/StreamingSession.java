/*
 * Runs one conference session on an Android client. startLocalCapture feeds an externally driven
 * camera stream (fakeCameraStream with fakeVideoCapturer) and the microphone into a room. From
 * there, startRTCStreaming publishes them and shows subscribed remote cameras in a pool of
 * RTCVideoWindow views, and setMixDataCallbackEnabled turns on a mixer whose video and audio reach
 * the data listeners. The flags localCaptureStarted, rtcStreamingStarted and
 * mixDataCallbackStarted are shared state: either feature starts local capture if it is not
 * running, and each stop method stops local capture only when the other feature is off. Engine
 * callbacks registered in startLocalCapture become RTCConferenceState notifications, window
 * attach/detach and mixer overlays. sendVideoFrame pushes caller frames into the capturer, gated
 * by frameSendable and a FrameRateLimiter.
 */
package com.qiniu.pili.droid.rtcstreaming.core;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import cn.priladex.media.AVDEngine;
import cn.priladex.media.FakeVideoCapturer;
import cn.priladex.media.MAudio;
import cn.priladex.media.MVideo;
import cn.priladex.media.Room;
import cn.priladex.media.VideoOptions;
import cn.priladex.media.Device;
import cn.priladex.media.PublishOptions;
import cn.priladex.media.RoomInfo;

import com.qiniu.pili.droid.rtcstreaming.RTCConferenceOptions;
import com.qiniu.pili.droid.rtcstreaming.RTCConferenceState;
import com.qiniu.pili.droid.rtcstreaming.RTCConferenceStateChangedListener;
import com.qiniu.pili.droid.rtcstreaming.RTCRemoteWindowEventListener;
import com.qiniu.pili.droid.rtcstreaming.RTCVideoSourceSetting;
import com.qiniu.pili.droid.rtcstreaming.RTCVideoWindow;

import java.util.ArrayList;
import java.util.Iterator;

public final class StreamingSession implements RTCVideoWindow.OverlayRectListener {

    private static final String TAG = "StreamingSession";

    /**
     * Engine singleton taken in the constructor; the start, stop, send and mute methods check
     * isReady() on it before doing anything else.
     */
    private AVDEngine engine;
    /**
     * Pool of windows for remote streams; a window is in use while its renderer holds a stream id
     * and idle while that id is null.
     */
    private ArrayList<RTCVideoWindow> remoteWindows;
    private RTCRemoteWindowEventListener remoteWindowListener;
    private RTCConferenceStateChangedListener stateChangedListener;
    /**
     * Drops frames in sendVideoFrame to hold the fps taken from options in setOptions.
     */
    private FrameRateLimiter frameRateLimiter;
    /**
     * Obtained per room in startLocalCapture and null until then; callbacks and helpers
     * dereference it on the assumption that capture has started.
     */
    private MAudio audioModule;
    private MVideo videoModule;
    /**
     * Created together with fakeVideoCapturer in startFakeCamera and cleared together in
     * stopLocalVideoCapture, so the two are either both set or both null.
     */
    private MVideo.Camera fakeCameraStream;
    private FakeVideoCapturer fakeVideoCapturer;
    /**
     * Window whose overlay rect places the local stream on the mixer canvas; used only when
     * mixerWidth and mixerHeight are also positive.
     */
    private RTCVideoWindow mixerMainWindow;
    private RTCConferenceOptions options;
    private VideoDataListener videoDataListener;
    private AudioDataListener audioDataListener;
    /**
     * Setting passed to the last startLocalCapture call; while it is null, sendVideoFrame refuses
     * every frame.
     */
    private RTCVideoSourceSetting sourceSetting;

    /**
     * True from a successful startLocalCapture until stopLocalCapture; the other two flags can
     * only be true while this one is.
     */
    private boolean localCaptureStarted = false;
    private boolean rtcStreamingStarted = false;
    private boolean mixDataCallbackStarted = false;

    /**
     * True while the mix callback or RTC streaming runs; volatile so a write by the start and stop
     * methods is seen by threads calling sendVideoFrame.
     */
    private volatile boolean frameSendable = false;

    /**
     * Set only when onOpenMicrophoneResult reports success, not when openMicrophone returns, so it
     * can still be false right after startLocalCapture returns.
     */
    private boolean microphoneOpened = false;
    /**
     * While true, the audio callback hands out zeros instead of microphone samples.
     */
    private boolean microphoneMuted = false;
    /**
     * Frames counted since lastFpsTime, used only for the fps log line in mixerListener.
     */
    private int frameCount = 0;
    private long lastFpsTime = 0;

    /**
     * -1 means unset; the mixer canvas is used only when both width and height are positive.
     */
    private int mixerWidth = -1;
    private int mixerHeight = -1;
    private byte[] audioBuffer;

    /**
     * Tracks the asynchronous microphone open and close. A microphone that opens before RTC
     * streaming starts is muted at once, so the mix callback gets silence until startRTCStreaming
     * publishes it and clears microphoneMuted.
     */
    private MAudio.MicrophoneListener microphoneListener = new MAudio.MicrophoneListener() {
        @Override
        public void onOpenMicrophoneResult(int result) {
            Log.d(TAG, "onOpenMicrophoneResult " + result);
            if (result == 0) {
                microphoneOpened = true;
                if (!rtcStreamingStarted) {
                    audioModule.muteMicrophone();
                    microphoneMuted = true;
                }
            } else {
                // The engine's non-zero result is passed on as the extra value of
                // AUDIO_RECORDING_FAIL.
                notifyConferenceStateChanged(RTCConferenceState.AUDIO_RECORDING_FAIL, result);
            }
        }

        @Override
        public void onCloseMicrophoneResult(int result) {
            microphoneOpened = false;
        }

        @Override
        public void onMicrophoneStatusNotify(Device.DeviceStatus status, String deviceId) {
            // Reports only the local microphone and only while streaming, so publish events from
            // remote users or from before streaming are not forwarded.
            if (audioModule.isLocalMicrophone(deviceId) && rtcStreamingStarted) {
                if (status == Device.DeviceStatus.published) {
                    notifyConferenceStateChanged(RTCConferenceState.AUDIO_PUBLISH_SUCCESS, 0);
                }
            }
        }

        @Override
        public void onAudioLevelMonitorNotify(MAudio.AudioLevel audioLevel) {
        }
    };

    /**
     * Handles remote publish and unpublish, the result of the local publish and subscribe results;
     * the subscribe result is where a remote stream is actually bound to a window.
     */
    private MVideo.CameraListener cameraListener = new MVideo.CameraListener() {
        @Override
        public void onPublishCameraNotify(MVideo.Camera stream) {
            Log.d(TAG, "onPublishCameraNotify: " + stream.getDeviceId());
            // Each remote camera published while the listener is set is offered to
            // subscribeRemoteVideo, which skips the local camera itself.
            subscribeRemoteVideo(stream);
        }

        @Override
        public void onUnpublishCameraNotify(MVideo.Camera stream) {
            Log.d(TAG, "onUnpublishCameraNotify: " + stream.getDeviceId());
            // Skipped when RoomManager reports that the client is no longer in a room.
            if (!RoomManager.getInstance().isInRoom()) {
                return;
            }
            unsubscribeRemoteVideo(stream);
        }

        @Override
        public void onPublishLocalResult(int result, String streamId) {
            Log.d(TAG, "onPublishLocalResult: " + streamId);
            if (result != 0) {
                notifyConferenceStateChanged(RTCConferenceState.OPEN_CAMERA_FAIL, result);
            } else {
                // After a successful local publish, the stream becomes the mixer's main video.
                // Bitrate bounds are applied only when both are positive, e.g. min 300 and max 800
                // are applied, but min 0 leaves the engine defaults.
                videoModule.setMixerMainVideo(streamId);
                if (options.getMinVideoBitrate() > 0 && options.getMaxVideoBitrate() > 0) {
                    videoModule.setCameraBitrate(streamId, options.getMinVideoBitrate(), options.getMaxVideoBitrate());
                }
            }
        }

        @Override
        public void onSubscribeResult(int result, String streamId) {
            Log.d(TAG, "onSubscribeResult: " + streamId);
            if (result == 0) {
                // The first idle window takes the stream; if none is idle, the subscription
                // succeeds but nothing renders it and no listener is told.
                RTCVideoWindow remoteWindow = findIdleRemoteWindow();
                if (remoteWindow != null) {
                    videoModule.attachRenderer(streamId, remoteWindow.getRenderer());
                    remoteWindow.getRenderer().setStreamId(streamId);
                    setWindowVisibility(remoteWindow, View.VISIBLE);
                    // An overlay is added only while mixing; otherwise setMixDataCallbackEnabled
                    // adds it later for every attached window.
                    if (mixDataCallbackStarted) {
                        setMixerOverlayRect(remoteWindow, streamId);
                    }
                    if (remoteWindowListener != null) {
                        // The listener gets the window together with the owner id that videoModule
                        // reports for the stream.
                        remoteWindowListener.onRemoteWindowAttached(remoteWindow, videoModule.getCameraOwner(streamId));
                    }
                    Log.d(TAG, "onSubscribe success: " + streamId);
                }
            }
        }

        @Override
        public void onUnsubscribeResult(int result, String streamId) {
            Log.d(TAG, "onUnsubscribeResult: " + streamId);
        }

        @Override
        public void onUnpublishLocalResult(int result, String streamId) {
            Log.d(TAG, "onUnpublishLocalResult: " + streamId);
        }

        @Override
        public void onCameraStatusNotify(Device.DeviceStatus status, String deviceId) {
            // Same filter as the microphone: only the local camera, only while streaming.
            if (videoModule.isLocalCamera(deviceId) && rtcStreamingStarted) {
                if (status == Device.DeviceStatus.published) {
                    notifyConferenceStateChanged(RTCConferenceState.VIDEO_PUBLISH_SUCCESS, 0);
                }
            }
        }

        @Override
        public void onCameraDataNotify(int flag, String streamId, String recvId) {
        }
    };

    /**
     * Receives the mixer's output and forwards it to videoDataListener; it is registered in
     * startLocalCapture and removed in stopLocalVideoCapture.
     */
    private MVideo.MixerListener mixerListener = new MVideo.MixerListener() {
        @Override
        public void onVideoSize(int w, int h) {
            Log.d(TAG, "onVideoSize: " + w + "x" + h);
            if (videoDataListener != null) {
                videoDataListener.onVideoSize(w, h);
            }
        }

        @Override
        public void onVideoData(long ts, byte[] data, int len) {
            // Logs fps about once a second. For example, 31 frames arriving over 1033 ms log
            // 1000*31/1033 = 30 in integer math. The first frame sees lastFpsTime 0, so it logs at
            // once and resets the count.
            frameCount++;
            long now = System.currentTimeMillis();
            if (frameCount != 0 && (now - lastFpsTime) > 1000) {
                Log.d(TAG, "Video preview fps : " + (1000 * frameCount) / (now - lastFpsTime));
                lastFpsTime = now;
                frameCount = 0;
            }

            if (videoDataListener != null) {
                videoDataListener.onVideoData(data, len, ts);
            }
        }
    };

    /**
     * Registered only by setMixDataCallbackEnabled and removed by setMixDataCallbackDisabled, so
     * audio reaches audioDataListener only while mixing.
     */
    private MAudio.AudioDataListener audioListener = new MAudio.AudioDataListener() {
        @Override
        public void onAudioData(long timeStamp, byte[] data, int len) {
            if (audioDataListener != null) {
                // A single buffer is allocated on the first callback and reused for every later
                // one, and replaced by a larger one when a callback brings more samples. The
                // listener receives the same array each time, so it must copy any data it keeps.
                if (audioBuffer == null || audioBuffer.length < len) {
                    audioBuffer = new byte[len];
                }
                // clear microphone's audio data if microphone is muted
                if (microphoneMuted) {
                    // Only the first len bytes are cleared, so a listener that reads past len can
                    // still see older data.
                    for (int i = 0; i < len; i++) {
                        audioBuffer[i] = 0;
                    }
                } else {
                    System.arraycopy(data, 0, audioBuffer, 0, len);
                }

                // The listener gets the shared buffer with the engine's len, which can be smaller
                // than the buffer's length.
                audioDataListener.onAudioData(audioBuffer, len, timeStamp);
            }
        }

        @Override
        public void onAudioParam(int sample, int channel) {
        }
    };

    /**
     * Turns room events into conference states; only the leave indication and connection status
     * are acted on.
     */
    private Room.RoomListener roomListener = new Room.RoomListener() {
        @Override
        public void onJoinResult(int result) {
        }

        @Override
        public void onLeaveIndication(int reason, String roomId) {
            // 804: the same user joined the room again elsewhere
            if (reason == 804) {
                notifyConferenceStateChanged(RTCConferenceState.USER_JOINED_AGAIN, 0);
            } else {
                // Every leave reason other than 804 is reported as USER_KICKOUT_BY_HOST.
                notifyConferenceStateChanged(RTCConferenceState.USER_KICKOUT_BY_HOST, 0);
            }
        }

        @Override
        public void onPublicData(byte[] data, int len, String fromUserId) {
        }

        @Override
        public void onPrivateData(byte[] data, int len, String fromUserId) {
        }

        @Override
        public void onAppDataNotify(String key, String value) {
        }

        @Override
        public void onRoomStatusNotify(RoomInfo.RoomState roomState) {
        }

        @Override
        public void onConnectionStatus(Room.ConnectionStatus status) {
            // Statuses other than connecting, connected and connectFailed produce no notification.
            if (status == Room.ConnectionStatus.connecting) {
                notifyConferenceStateChanged(RTCConferenceState.CONNECTING, 0);
            } else if (status == Room.ConnectionStatus.connected) {
                notifyConferenceStateChanged(RTCConferenceState.CONNECTED, 0);
            } else if (status == Room.ConnectionStatus.connectFailed) {
                notifyConferenceStateChanged(RTCConferenceState.CONNECT_FAIL, 0);
            }
        }
    };

    private FakeVideoCapturer.Listener fakeCapturerListener = new FakeVideoCapturer.Listener() {
        @Override
        public void onStart() {
            Log.d(TAG, "Fake video capture started !");
        }

        @Override
        public void onStop() {
            Log.d(TAG, "Fake video capture stopped !");
        }
    };

    public StreamingSession() {
        // Called only for its side effect of creating the RoomManager singleton before the engine
        // is used.
        RoomManager.getInstance();
        engine = AVDEngine.getInstance();
        // Engine-wide defaults set once per session: TCP priority off for the data channel and
        // H264 as the preferred codec.
        setDataChannelTcpPriority(false);
        setVideoCodec("H264");

        remoteWindows = new ArrayList<>();
        // Default options, replaced as a whole by setOptions; they are read when capture starts
        // and when the local publish succeeds, so options set later do not affect a stream already
        // running.
        options = new RTCConferenceOptions();
        frameRateLimiter = new FrameRateLimiter();
    }

    public void addRemoteWindow(RTCVideoWindow window) {
        // Windows are never removed. A window counts as idle while getRenderer().getStreamId() returns null,
        // and idle windows are handed out in the order they were added.
        remoteWindows.add(window);
        // Registers this session so rect changes on the window reach onOverlayRectChanged.
        window.setOverlayRectListener(this);
    }

    /**
     * The values are read only when setMixDataCallbackEnabled runs, so changing them while mixing
     * has no effect until the callback is disabled and enabled again.
     */
    public void setMixerMainWindow(int width, int height, RTCVideoWindow window) {
        mixerWidth = width;
        mixerHeight = height;
        mixerMainWindow = window;
    }

    /**
     * 设置视频预览回调接口
     *
     * @param listener 视频回调接口 @see VideoDataListener
     */
    public void setVideoDataListener(VideoDataListener listener) {
        videoDataListener = listener;
    }

    /**
     * 设置音频回调接口
     *
     * @param listener 音频回调接口 @see AudioDataListener
     */
    public void setAudioDataListener(AudioDataListener listener) {
        audioDataListener = listener;
    }

    /**
     * 设置远端连接回调接口
     *
     * @param listener 远端连接回调接口 @see RTCRemoteWindowEventListener
     */
    public void setRemoteWindowListener(RTCRemoteWindowEventListener listener) {
        remoteWindowListener = listener;
    }

    /**
     * 设置连接状态回调接口
     *
     * @param listener 连接状态回调接口 @see RTCConferenceStateChangedListener
     */
    public void setConferenceStateListener(RTCConferenceStateChangedListener listener) {
        stateChangedListener = listener;
    }

    /**
     * 开始摄像头预览(RTCFakeCamera)
     */
    protected boolean startFakeCamera() {
        // Creates the stream and capturer only when either one is missing, then starts a preview.
        // Publish options are set only when both encoding width and height are positive. A failed
        // capturer creation reports OPEN_CAMERA_FAIL with 0 and a failed preview reports it with
        // the engine's code. Needs videoModule, so it is called only from startLocalCapture after
        // the modules are obtained.
        boolean ret = true;
        if (fakeCameraStream == null || fakeVideoCapturer == null) {
            fakeCameraStream = new MVideo.Camera("RTCFakeCamera", "RTC fake camera");
            if (options.getVideoEncodingWidth() > 0 && options.getVideoEncodingHeight() > 0) {
                PublishOptions publishOptions = new PublishOptions(new MVideo.Capability(
                        options.getVideoEncodingWidth(), options.getVideoEncodingHeight(),
                        options.getVideoEncodingFps()), VideoOptions.Codec.codec_h264);
                fakeCameraStream.setPublished(publishOptions);
            }
            // Without a source setting the capturer takes the setting's default format, I420.
            fakeVideoCapturer = FakeVideoCapturer.create(fakeCapturerListener, sourceSetting == null
                    ? FakeVideoCapturer.FrameType.ft_I420 : sourceSetting.getInputSourceType(), false);
            if (fakeVideoCapturer == null) {
                Log.e(TAG, "Failed to create RTCFakeCamera !");
                notifyConferenceStateChanged(RTCConferenceState.OPEN_CAMERA_FAIL, 0);
                return false;
            } else {
                Log.d(TAG, "create local fake camera success !");
            }
        }

        int res = videoModule.previewCamera(fakeCameraStream, fakeVideoCapturer, null);
        if (res != 0) {
            ret = false;
            Log.e(TAG, "preview local camera failed !");
            notifyConferenceStateChanged(RTCConferenceState.OPEN_CAMERA_FAIL, res);
        }
        if (ret) {
            Log.d(TAG, "preview local camera preview success !");
            Log.d(TAG, "startLocalVideoCapture success !");
        }
        return ret;
    }

    /**
     * 开始麦克风(RTCMicrophone).
     */
    protected boolean startLocalAudio() {
        boolean ret = true;

        // A return of 0 only means the request was accepted; microphoneOpened is set later by
        // onOpenMicrophoneResult.
        int ares = audioModule.openMicrophone();

        if (ares != 0) {
            ret = false;
            Log.e(TAG, "failed to open microphone !");
        }
        if (ret) {
            Log.d(TAG, "startLocalAudioCapture success !");
        }

        return ret;
    }

    /**
     * 停止采集 RTCFakeCamera.
     */
    protected boolean stopLocalVideoCapture() {
        // The mixer listener is cleared even when no camera pair exists, and only
        // startLocalCapture sets it again.
        if (videoModule != null) {
            videoModule.setMixerListener(null);
        }

        // The camera is closed before its capturer is destroyed, and both references are nulled so
        // the next startFakeCamera builds a new pair and sendVideoFrame rejects frames in between.
        if (fakeCameraStream != null && fakeVideoCapturer != null) {
            videoModule.closeCamera(fakeCameraStream.getDeviceId());
            FakeVideoCapturer.destroy(fakeVideoCapturer);
            fakeVideoCapturer = null;
            fakeCameraStream = null;
            Log.d(TAG, "destory fake capturer !");
        }

        Log.d(TAG, "stopLocalVideoCapture success !");

        return true;
    }

    /**
     * 停止采集 RTCMicrophone.
     */
    protected boolean stopLocalAudioCapture() {
        // The flag is cleared here at once instead of waiting for onCloseMicrophoneResult, so a
        // second call does not close the microphone again.
        if (audioModule != null && microphoneOpened) {
            audioModule.closeMicrophone();

            microphoneOpened = false;
        }

        Log.d(TAG, "stopLocalAudioCapture success !");

        return true;
    }

    /**
     * 开始音视频采集
     *
     * @param roomId 房间号
     * @param setting 视频输入源设置 @see RTCVideoSourceSetting
     * @return 是否成功调用(不代表开始成功，开始成功与否走回调)
     */
    public boolean startLocalCapture(String roomId, RTCVideoSourceSetting setting) {
        // Checks run in order: engine ready, not already started, then room lookup. On success,
        // room options are applied before the modules are obtained, the camera and microphone are
        // started, and the listeners are registered. Because of &&, startLocalAudio is skipped
        // when startFakeCamera fails. On any failure localCaptureStarted stays false, but
        // sourceSetting and the modules keep whatever was assigned.
        boolean ret = true;

        if (!engine.isReady()) {
            ret = false;
            Log.e(TAG, "RTCEngine is not initialize !");
        } else if (localCaptureStarted) {
            ret = false;
            Log.e(TAG, "Local preview already started !");
        } else {
            Room room = Room.obtain(roomId);
            if (room == null) {
                ret = false;
                Log.e(TAG, "startLocalCapture obtain room id failed !");
            } else {
                sourceSetting = setting;
                // video format 1 is NV21
                if (setting != null && setting.getVideoFormat() == RTCVideoSourceSetting.VIDEO_SOURCE_FORMAT_NV21) {
                    room.setOption(Room.RoomOption.ro_video_mixerdata_callback_format, "NV21");
                    Log.d(TAG, "startLocalCapture, set video format: NV21 !");
                }

                // Hardware codec priority is written in both cases, so an earlier room setting is
                // always overwritten.
                if (options.isHWCodecEnabled()) {
                    room.setOption(Room.RoomOption.ro_video_codec_hw_priority, "true");
                } else {
                    room.setOption(Room.RoomOption.ro_video_codec_hw_priority, "false");
                }

                room.setOption(Room.RoomOption.ro_room_auto_rejoin, "true");
                // The same reconnect count is used for both the rejoin and the reconnect limits;
                // auto-rejoin is always turned on.
                room.setOption(Room.RoomOption.ro_room_rejoin_times, String.valueOf(options.getReconnectTimes()));
                room.setOption(Room.RoomOption.ro_room_reconnect_times, String.valueOf(options.getReconnectTimes()));
                room.setOption(Room.RoomOption.ro_room_connect_timeout, String.valueOf(options.getConnectTimeout()));
                videoModule = MVideo.getVideo(room);
                audioModule = MAudio.getAudio(room);
                if (videoModule == null || audioModule == null) {
                    ret = false;
                    Log.e(TAG, "mVideoModule == null || mAudioModule == null !");
                } else {
                    // Callback listeners are registered only after both devices start, so results
                    // of a failed start are not routed to this session.
                    ret = ret && startFakeCamera();
                    ret = ret && startLocalAudio();
                    if (ret) {
                        room.setListener(roomListener);
                        videoModule.setCameraListener(cameraListener);
                        audioModule.setMicrophoneListener(microphoneListener);
                        videoModule.setMixerListener(mixerListener);
                        localCaptureStarted = true;
                        Log.d(TAG, "start local capture success !");
                    }
                }
            }
        }

        return ret;
    }

    /**
     * 停止音视频采集，关闭预览.
     *
     */
    public boolean stopLocalCapture() {
        // Does not look at the other two flags; the stop methods call it only after checking that
        // the other feature is off.
        boolean ret = true;
        if (!engine.isReady()) {
            ret = false;
            Log.e(TAG, "RTCEngine is not initialize !");
        } else if (!localCaptureStarted) {
            ret = false;
            Log.e(TAG, "stopLocalCapture failed, not started !");
        } else {
            stopLocalVideoCapture();
            stopLocalAudioCapture();

            localCaptureStarted = false;
            Log.d(TAG, "stop local preview success !");
        }
        return ret;
    }

    /**
     * 设置音视频数据混合回调(使用 StreamingSession.sendVideoFrame 方法发送数据时需调用)
     *
     * @param roomId 房间号
     * @param setting 视频输入源设置 @see RTCVideoSourceSetting
     * @return 是否成功调用(不代表开始成功，开始成功与否走回调)
     */
    public boolean setMixDataCallbackEnabled(String roomId, RTCVideoSourceSetting setting) {
        // Starts local capture first if needed; when capture is already running, roomId and
        // setting are ignored. localCaptureStarted being true guarantees that fakeCameraStream
        // exists here.
        boolean ret = true;
        if (!engine.isReady()) {
            ret = false;
            Log.e(TAG, "RTCEngine is not initialize !");
        } else if (mixDataCallbackStarted) {
            ret = false;
            Log.e(TAG, "setMixDataCallbackEnabled failed, callback already started !");
        } else if (localCaptureStarted || startLocalCapture(roomId, setting)) {
            // With a canvas size and main window, the local stream is placed at the main window's
            // rect. Otherwise it is passed to videoModule.setMixerMainVideo as the main video.
            if (mixerWidth > 0 && mixerHeight > 0 && mixerMainWindow != null) {
                // With a canvas, the local stream becomes one overlay at mixerMainWindow's rect
                // rather than the main video; e.g. a 720x1280 canvas with the window's rect
                // decides where the local picture appears.
                int setMixerResult = videoModule.setMixerCanvas(mixerWidth, mixerHeight, "");
                Log.d(TAG, "setMixerMainVideo result = " + setMixerResult);
                setMixerOverlayRect(mixerMainWindow, fakeCameraStream.getDeviceId());
            } else {
                int setMixerResult = videoModule.setMixerMainVideo(fakeCameraStream.getDeviceId());
                Log.d(TAG, "setMixerMainVideo result = " + setMixerResult);
            }
            // Windows already attached by streaming get their overlays now, because
            // onSubscribeResult adds overlays only while mixing.
            for (RTCVideoWindow window : remoteWindows) {
                String streamId = window.getRenderer().getStreamId();
                if (streamId != null) {
                    setMixerOverlayRect(window, streamId);
                }
            }
            // Audio delivery starts after the video layout is set, and frameSendable opens last,
            // so sendVideoFrame is refused until then.
            audioModule.setAudioDataListener(audioListener);
            mixDataCallbackStarted = true;

            frameSendable = true;

            Log.d(TAG, "setMixDataCallbackEnabled success !");
        } else {
            Log.e(TAG, "failed to startLocalCapture !");
            ret = false;
        }

        return ret;
    }

    /**
     * 关闭音视频数据混合回调
     *
     */
    public boolean setMixDataCallbackDisabled() {
        // Set before the guards: frames stay sendable only while RTC streaming still runs.
        frameSendable = rtcStreamingStarted;

        boolean ret = true;
        if (!engine.isReady()) {
            ret = false;
            Log.e(TAG, "RTCEngine is not initialize !");
        } else if (!mixDataCallbackStarted) {
            ret = false;
            Log.e(TAG, "setMixDataCallbackDisabled failed, callback already stopped !");
        } else {
            // The audio listener is removed and the mixer cleared before capture may stop, so no
            // mixed data is delivered during teardown.
            if (audioModule != null) {
                audioModule.setAudioDataListener(null);
            }

            if (videoModule != null) {
                videoModule.clearMixer();
                Log.d(TAG, "clearMixerVideos !");
            }

            // Local capture stays on while streaming still needs it; stopRTCStreaming stops it
            // later.
            if (!rtcStreamingStarted) {
                stopLocalCapture();
            }

            mixDataCallbackStarted = false;
            Log.d(TAG, "setMixDataCallbackDisabled success !");
        }

        return ret;
    }

    /**
     * 开始连接音视频会议
     *
     * @param roomId 房间号
     * @param setting 视频输入源设置 @see RTCVideoSourceSetting
     * @return 是否成功调用(不代表开始成功，开始成功与否走回调)
     */
    public boolean startRTCStreaming(String roomId, RTCVideoSourceSetting setting) {
        // Publishes the local camera and, if the microphone has already opened, the microphone,
        // then subscribes cameras that were already published. If the audio publish fails, the
        // camera is unpublished and false is returned with rtcStreamingStarted still false, while
        // local capture keeps running.
        boolean ret = true;
        Log.d(TAG, "start rtc streaming...");
        if (!engine.isReady()) {
            ret = false;
            Log.e(TAG, "RTCEngine is not initialize !");
        } else if (rtcStreamingStarted) {
            ret = false;
            Log.e(TAG, "startRTCStreaming failed, RTCStreaming already started !");
        } else if (localCaptureStarted || startLocalCapture(roomId, setting)) {
            int result = videoModule.publishCamera(fakeCameraStream, fakeVideoCapturer);
            if (result != 0) {
                ret = false;
                Log.e(TAG, "failed to publish local fake camera, result = " + result);
                notifyConferenceStateChanged(RTCConferenceState.VIDEO_PUBLISH_FAILED, result);
            } else {
                // If the open result has not arrived yet, the microphone is not published here.
                if (microphoneOpened) {
                    int ares = audioModule.publishMicrophone();
                    if (ares != 0) {
                        ret = false;
                        Log.e(TAG, "failed to publish local audio !");
                        videoModule.unpublishCamera(fakeCameraStream.getDeviceId());
                        notifyConferenceStateChanged(RTCConferenceState.AUDIO_PUBLISH_FAILED, ares);
                        return false;
                    } else {
                        microphoneMuted = false;
                    }
                }

                // Covers streams published before this call; later ones arrive through
                // onPublishCameraNotify.
                for (MVideo.Camera stream : videoModule.getPublishedCameras()) {
                    subscribeRemoteVideo(stream);
                    Log.d(TAG, "subscribe remote video streaming: " + stream.getDeviceId());
                }

                rtcStreamingStarted = true;

                frameSendable = true;

                Log.d(TAG, "start rtc streaming success !");
            }
        } else {
            Log.e(TAG, "failed to startLocalCapture !");
            ret = false;
        }

        return ret;
    }

    /**
     * 关闭音视频会议连接
     *
     */
    public boolean stopRTCStreaming() {
        // Set before the guards: frames stay sendable only while the mix callback still runs.
        frameSendable = mixDataCallbackStarted;

        boolean ret = true;
        if (!engine.isReady()) {
            ret = false;
            Log.e(TAG, "RTCEngine is not initialize !");
        } else if (!rtcStreamingStarted) {
            ret = false;
            Log.e(TAG, "RTC streaming is not started !");
        } else {
            // The microphone is muted instead of closed, so the mix callback keeps running;
            // microphoneMuted is set even when it was never opened, which makes the audio callback
            // send zeros.
            if (microphoneOpened && !microphoneMuted) {
                audioModule.muteMicrophone();
            }
            microphoneMuted = true;

            if (videoModule != null) {
                videoModule.unpublishCamera(fakeCameraStream.getDeviceId());
            }

            // Each attached window is detached and its stream unsubscribed; detachRemoteWindow
            // clears the stream id, which returns the window to the idle pool.
            for (RTCVideoWindow window : remoteWindows) {
                String streamId = window.getRenderer().getStreamId();
                if (streamId != null) {
                    detachRemoteWindow(streamId);
                    videoModule.unsubscribe(streamId);
                }
            }

            // Capture stays on while mixing still needs it.
            if (!mixDataCallbackStarted) {
                stopLocalCapture();
            }

            rtcStreamingStarted = false;

            Log.d(TAG, "stop rtc streaming success !");
        }

        return ret;
    }

    /**
     * 发送包装好的视频帧数据
     *
     * @param data data 视频帧数据
     * @param len 视频数据大小
     * @param width 视频帧宽
     * @param height 视频帧高
     * @param rotation 图像旋转角度(备用)
     * @param mirror 是否镜像翻转
     * @param timeStamp 时间戳
     */
    public boolean sendVideoFrame(byte[] data, int len, int width, int height, int rotation,
                                  boolean mirror, long timeStamp) {
        // Checks in order: engine ready, a source setting, an existing capturer, frameSendable. A
        // frame the rate limiter drops still returns true, so false means a real failure rather
        // than throttling. The frame format comes from sourceSetting, not from the caller.
        boolean ret = true;
        if (!engine.isReady()) {
            ret = false;
            Log.e(TAG, "RTCEngine is not initialize !");
        } else if (sourceSetting == null) {
            ret = false;
            Log.e(TAG, "sendVideoFrame failed, external video capture disabled !\"");
        } else if (fakeVideoCapturer == null) {
            Log.e(TAG, "sendVideoFrame failed since fake video has been destroyed");
            ret = false;
        } else if (!frameSendable) {
            Log.e(TAG, "sendVideoFrame failed not available !");
            ret = false;
        } else if (!frameRateLimiter.shouldDropFrame()) {
            int res = fakeVideoCapturer.inputCapturedVideoFrame(
                    sourceSetting.getInputSourceType(), width, height, data, len, rotation, mirror);
            if (res != 0) {
                Log.e(TAG, "inputCapturedVideoFrame failed, result: " + res);
                ret = false;
            }
        }

        return ret;
    }

    /**
     * 静音
     *
     */
    public boolean muteMicrophone() {
        // Starts from false, so a call when the microphone is not open, streaming has not started
        // or it is already muted returns false without a log line.
        boolean ret = false;
        if (!engine.isReady()) {
            ret = false;
            Log.e(TAG, "RTCEngine is not initialize !");
        } else if (microphoneOpened && rtcStreamingStarted && !microphoneMuted) {
            int aresult = audioModule.muteMicrophone();
            if (aresult != 0) {
                ret = false;
                Log.e(TAG, "failed to mute microphone to rtc server !");
            } else {
                microphoneMuted = true;
                Log.d(TAG, "muteMicrophone");
                ret = true;
            }
        }
        return ret;
    }

    /**
     * 取消静音
     *
     */
    public boolean unmuteMicrophone() {
        boolean ret = false;
        if (!engine.isReady()) {
            ret = false;
            Log.e(TAG, "RTCEngine is not initialize !");
        } else if (microphoneOpened && microphoneMuted) {
            // Unmuting publishes the microphone again. Unlike muting, it does not require
            // rtcStreamingStarted, so it also works on the mute applied when the microphone opened
            // before streaming.
            int aresult = audioModule.publishMicrophone();
            if (aresult != 0) {
                ret = false;
                Log.e(TAG, "failed to unmute microphone to rtc server !");
            } else {
                microphoneMuted = false;
                Log.d(TAG, "unmuteMicrophone");
                ret = true;
            }
        }

        return ret;
    }

    /**
     * 通过 RTCVideoWindow 的 GLSurfaceView ID 踢出房间
     *
     * @param roomId 房间号
     * @param glSurfaceViewId @see RTCVideoWindow.getGLSurfaceView().getId()
     * @return 是否成功调用(不代表开始成功，开始成功与否走回调)
     */
    public boolean kickoutUserByViewId(String roomId, int glSurfaceViewId) {
        // Maps a view id to the owner of the stream shown in that window; a view with no attached
        // stream gives null and false.
        boolean ret = true;
        String userId = getUserIdByViewId(glSurfaceViewId);
        if (userId == null) {
            Log.e(TAG, "kickoutUser no user attached with glSurfaceViewId: " + glSurfaceViewId);
            ret = false;
        } else {
            ret = kickoutUser(roomId, userId);
        }
        return ret;
    }

    /**
     * Kicks specified user out of meeting.
     * 通过用户 ID 踢出房间
     *
     * @param roomId 房间号
     * @param userId 踢出房间的用户 ID
     */
    public boolean kickoutUser(String roomId, String userId) {
        // Does not check engine readiness or any session flag; success means the room exists and
        // kickout returned 0.
        boolean ret = true;

        Room room = Room.obtain(roomId);
        if (room == null) {
            ret = false;
            Log.e(TAG, "kickoutUser obtain room failed !");
        } else {
            int result = room.kickout(0, userId);
            if (result != 0) {
                ret = false;
            }
        }

        return ret;
    }

    public void setOptions(RTCConferenceOptions options) {
        this.options = options;
        // The limiter follows the new options' fps at once, while the other options take effect
        // only on the next start or publish.
        frameRateLimiter.setTargetFps(options.getVideoEncodingFps());
    }

    /**
     * Returns the owner of the first attached window whose GL view has the given id; unattached
     * windows are skipped even if their id matches.
     */
    private String getUserIdByViewId(int id) {
        String userId = null;
        for (RTCVideoWindow window : remoteWindows) {
            String streamId = window.getRenderer().getStreamId();
            if (streamId != null) {
                if (window.getGLSurfaceView().getId() == id) {
                    userId = videoModule.getCameraOwner(streamId);
                    break;
                }
            }
        }
        return userId;
    }

    /**
     * Returns the first idle window in the order added; e.g. with A in use and B and C idle, B is
     * returned. Returns null when every window is in use.
     */
    private RTCVideoWindow findIdleRemoteWindow() {
        Iterator<RTCVideoWindow> ite = remoteWindows.iterator();
        while (ite.hasNext()) {
            RTCVideoWindow holder = ite.next();
            String streamId = holder.getRenderer().getStreamId();
            if (streamId == null) {
                return holder;
            }
        }

        Log.e(TAG, "no idle remote view holder ");
        return null;
    }

    /**
     * Linear search by stream id; null when no window shows that stream.
     */
    private RTCVideoWindow findRemoteWindow(String streamId) {
        Iterator<RTCVideoWindow> ite = remoteWindows.iterator();
        while (ite.hasNext()) {
            RTCVideoWindow holder = ite.next();
            String attachedStreamId = holder.getRenderer().getStreamId();
            // streamId must not be null, since equals is called on it.
            if (attachedStreamId != null && streamId.equals(attachedStreamId)) {
                return holder;
            }
        }

        Log.e(TAG, "remote view holder not found: " + streamId);
        return null;
    }

    /**
     * An idle window is only checked for here and not reserved; onSubscribeResult looks for an
     * idle window again when the result arrives. The local camera is never subscribed.
     */
    private void subscribeRemoteVideo(Device stream) {
        if (!videoModule.isLocalCamera(stream.getDeviceId())) {
            RTCVideoWindow remoteWindow = findIdleRemoteWindow();
            if (remoteWindow != null) {
                Log.d(TAG, "subscribe remote video streaming: " +
                        videoModule.subscribe(stream.getDeviceId()) + ", " + stream.getDeviceId());
            }
        }
    }

    /**
     * Unsubscribes first and then detaches the window, which also removes its mixer overlay and
     * notifies the listener.
     */
    private void unsubscribeRemoteVideo(Device stream) {
        if (!videoModule.isLocalCamera(stream.getDeviceId())) {
            int result = videoModule.unsubscribe(stream.getDeviceId());
            detachRemoteWindow(stream.getDeviceId());
            Log.d(TAG, "unsubscribe remote video streaming: " + result + ", " + stream.getDeviceId());
        }
    }

    /**
     * Accepts only "H264" or "VP8"; any other value returns false and leaves the engine option
     * unchanged.
     */
    private boolean setVideoCodec(String codec) {
        boolean ret = true;
        if (!codec.equals("H264") && !codec.equals("VP8")) {
            ret = false;
        }

        if (ret) {
            engine.setOption(AVDEngine.EngineOption.eo_video_codec_priority, codec);
        }
        return ret;
    }

    /**
     * Writes the engine option as the string "true" or "false" and always returns true.
     */
    private boolean setDataChannelTcpPriority(boolean enabled) {
        boolean ret = true;
        if (enabled) {
            engine.setOption(AVDEngine.EngineOption.eo_data_channel_tcp_priority, "true");
        } else {
            engine.setOption(AVDEngine.EngineOption.eo_data_channel_tcp_priority, "false");
        }
        return ret;
    }

    /**
     * Does nothing when no window shows streamId. Otherwise it detaches the renderer, clears the
     * stream id so the window is idle again, hides the window, and removes the overlay while
     * mixing.
     */
    private void detachRemoteWindow(String streamId) {
        RTCVideoWindow remoteWindow = findRemoteWindow(streamId);
        if (remoteWindow != null) {
            Log.d(TAG, "unsubscribe remote video streaming: " + streamId);
            videoModule.detachRenderer(remoteWindow.getRenderer());
            remoteWindow.getRenderer().setStreamId(null);
            setWindowVisibility(remoteWindow, View.INVISIBLE);
            if (mixDataCallbackStarted) {
                videoModule.removeMixerOverlay(streamId);
            }
            // The listener receives the value of videoModule.getCameraOwner at callback time, after the window
            // is already detached.
            if (this.remoteWindowListener != null) {
                this.remoteWindowListener.onRemoteWindowDetached(
                        remoteWindow, videoModule.getCameraOwner(streamId));
            }
            Log.d(TAG, "unsubscribe remote video streaming success " + streamId);
        }
    }

    /**
     * The change is posted to the main Looper, so it runs after this method returns, in posting
     * order, and it can be requested from any thread.
     */
    private void setWindowVisibility(final RTCVideoWindow window, final int visibility) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                window.setVisibility(visibility);
            }
        });
    }

    /**
     * The relative rect takes precedence over the absolute one. For example, RectF(0.5, 0, 1, 0.5)
     * sends left 0.5, top 0, width 0.5, height 0.5, and Rect(0, 0, 320, 240) sends 0, 0, 320, 240.
     * Without either rect no overlay is added and an error is logged.
     */
    private void setMixerOverlayRect(RTCVideoWindow remoteWindow, String streamId) {
        if (remoteWindow.getRelativeMixOverlayRect() != null) {
            RectF relativeRect = remoteWindow.getRelativeMixOverlayRect();
            videoModule.addMixerOverlay(streamId, 0,
                    relativeRect.left, relativeRect.top, relativeRect.width(), relativeRect.height());
        } else if (remoteWindow.getAbsoluteMixOverlayRect() != null) {
            Rect absoluteRect = remoteWindow.getAbsoluteMixOverlayRect();
            videoModule.addMixerOverlay(streamId, 0,
                    absoluteRect.left, absoluteRect.top, absoluteRect.width(), absoluteRect.height());
        } else {
            Log.e(TAG, "Please config mix overlay rect !");
        }
    }

    /**
     * Every state is logged even when no listener is set; the listener is called on whatever
     * thread reported the event.
     */
    private void notifyConferenceStateChanged(RTCConferenceState state, int result) {
        Log.d(TAG, "notifyConferenceStateChanged: " + state + ", extra = " + result);
        if (stateChangedListener != null) {
            stateChangedListener.onConferenceStateChanged(state,  result);
        }
    }

    @Override
    public void onOverlayRectChanged(RTCVideoWindow remoteWindow) {
        String streamId = remoteWindow.getRenderer().getStreamId();
        // Updates are sent only while capture runs and the window has a stream.
        // onOverlayRectChanged mirrors setMixerOverlayRect but calls videoModule.updateMixerOverlay.
        if (localCaptureStarted && videoModule != null && streamId != null) {
            if (remoteWindow.getRelativeMixOverlayRect() != null) {
                RectF relativeRect = remoteWindow.getRelativeMixOverlayRect();
                videoModule.updateMixerOverlay(streamId, 0,
                        relativeRect.left, relativeRect.top, relativeRect.width(), relativeRect.height());
            } else if (remoteWindow.getAbsoluteMixOverlayRect() != null) {
                Rect absoluteRect = remoteWindow.getAbsoluteMixOverlayRect();
                videoModule.updateMixerOverlay(streamId, 0,
                        absoluteRect.left, absoluteRect.top, absoluteRect.width(), absoluteRect.height());
            } else {
                Log.e(TAG, "Please config mix overlay rect !");
            }
        }
    }

    /**
     * Receives preview size and frames from mixerListener. The data array comes straight from
     * the callback.
     */
    public interface VideoDataListener {
        void onVideoSize(int w, int h);
        void onVideoData(byte[] data, int len, long timeStamp);
    }

    /**
     * Receives the shared audio buffer from audioListener: zeros while the microphone is muted,
     * and valid only up to len.
     */
    public interface AudioDataListener {
        void onAudioData(byte[] data, int len, long timeStamp);
    }
}
