/*
 * Combines camera capture and RTMP-style pushing (MediaStreamingManager) with an RTC conference
 * session (StreamingSession). Every camera preview frame passes through onPreviewFrame, which
 * hands it to the session while streaming or a conference is active. The session returns video and
 * audio through two listeners, which push that data to MediaStreamingManager only while streaming
 * is on. Calls must come in order: construct, prepare, wait for the READY state that builds
 * mRTCVideoSourceSetting, join a room through RTCStreamingEngine, then start streaming or the
 * conference. Start and stop calls for either are serialized on mEngineSync.
 */
package com.qiniu.pili.droid.rtcstreaming;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.qiniu.pili.droid.rtcstreaming.core.RoomManager;
import com.qiniu.pili.droid.rtcstreaming.core.StreamingSession;
import com.qiniu.pili.droid.streaming.AVCodecType;
import com.qiniu.pili.droid.streaming.CameraStreamingSetting;
import com.qiniu.pili.droid.streaming.MediaStreamingManager;
import com.qiniu.pili.droid.streaming.StreamStatusCallback;
import com.qiniu.pili.droid.streaming.StreamingPreviewCallback;
import com.qiniu.pili.droid.streaming.StreamingProfile;
import com.qiniu.pili.droid.streaming.StreamingSessionListener;
import com.qiniu.pili.droid.streaming.StreamingState;
import com.qiniu.pili.droid.streaming.StreamingStateChangedListener;
import com.qiniu.pili.droid.streaming.SurfaceTextureCallback;
import com.qiniu.pili.droid.streaming.WatermarkSetting;
import com.qiniu.pili.droid.streaming.widget.AspectFrameLayout;

public final class RTCMediaStreamingManager implements StreamingPreviewCallback, StreamingStateChangedListener {
    private static final String TAG = "RTCMediaStreaming";

    /**
     * Lock held by the four public start/stop methods, so a start flag changes together with the
     * listener wiring it guards.
     */
    private final Object mEngineSync = new Object();

    private MediaStreamingManager mMediaStreamingManager;
    private StreamingSession mRTCStreamingSession;

    private RTCVideoSourceSetting mRTCVideoSourceSetting;

    /**
     * Read by both data listeners and by onPreviewFrame to decide whether data flows; it is set
     * only after every start step has run.
     */
    private boolean mStreamStarted = false;
    private boolean mConferenceStarted = false;

    private CameraStreamingSetting mCameraStreamingSetting;
    /**
     * Set from the camera setting at READY and updated by a successful switchCamera; drives the
     * mirror flag and rotation sent with each preview frame.
     */
    private CameraStreamingSetting.CAMERA_FACING_ID mCurrentCamFacingIndex;

    private boolean mIsDebug = false;

    /**
     * Frames the session hands back are pushed to MediaStreamingManager only while mStreamStarted
     * is true; frames arriving before start finishes or after stop are dropped.
     */
    private StreamingSession.VideoDataListener mVideoRenderCallback = new StreamingSession.VideoDataListener() {
        @Override
        public void onVideoSize(int width, int height) {
            Log.d(TAG, "OnVideoRenderCallback onSetVideoSize: " + width + "x" + height);
        }

        @Override
        public void onVideoData(byte[] data, int length, long timeStamp) {
            if (mStreamStarted) {
                mMediaStreamingManager.sendVideoFrame(data, timeStamp);
            }
        }
    };

    /**
     * The session timestamp is divided by 1000 before it is passed on, for example 40000 becomes
     * 40.
     */
    private StreamingSession.AudioDataListener mAudioFrameCallback = new StreamingSession.AudioDataListener() {
        @Override
        public void onAudioData(byte[] data, int length, long timeStamp) {
            if (mStreamStarted) {
                mMediaStreamingManager.sendAudioFrame(data, timeStamp / 1000, false);
            }
        }
    };

    private RTCConferenceStateChangedListener mConferenceStateListener;
    private StreamingStateChangedListener mStreamingStateListener;
    private StreamingPreviewCallback mPreviewCallback;

    /**
     * Uses software video and audio codecs. It registers this object as the preview callback at
     * once, but the state listener is only registered in prepare.
     */
    public RTCMediaStreamingManager(Context context, AspectFrameLayout afl, GLSurfaceView videoGLSurfaceView) {
        if (afl == null || videoGLSurfaceView == null) {
            throw new IllegalStateException("Error, Illegal AspectFrameLayout Or GLSurfaceView! Cannot be null!");
        }

        mRTCStreamingSession = new StreamingSession();
        mMediaStreamingManager = new MediaStreamingManager(context, afl, videoGLSurfaceView, AVCodecType.SW_VIDEO_WITH_SW_AUDIO_CODEC);
        mMediaStreamingManager.setStreamingPreviewCallback(this);
    }

    /***
     * 添加远端窗口
     * @param rtcVideoWindow 用来显示远端视频的 Surface 容器
     */
    public void addRemoteWindow(RTCVideoWindow rtcVideoWindow) {
        mRTCStreamingSession.addRemoteWindow(rtcVideoWindow);
    }

    /***
     * 设置合流混画布大小及具体流的位置
     * @param width 合流好混画布的宽度
     * @param height 合流好混画布的高度
     * @param remoteWindow 封装混流回调和surface容器，可为null
     */
    public void setCustomMixVideoSize(int width, int height, RTCVideoWindow remoteWindow) {
        mRTCStreamingSession.setMixerMainWindow(width, height, remoteWindow);
    }

    /***
     * 使用默认码率配置发布本地视频。
     * @param cameraStreamingSetting 封装采集模块的配置
     * @return true 设置成功；false 设置失败
     */
    public boolean prepare(CameraStreamingSetting cameraStreamingSetting) {
        return prepare(cameraStreamingSetting, null);
    }

    /**
     * 使用指定码率配置发布本地视频。
     * @param cameraStreamingSetting 封装采集模块的配置
     * @param streamingProfile       封装推流质量、传输选项等
     * @return true 设置成功；false 设置失败
     */
    public boolean prepare(CameraStreamingSetting cameraStreamingSetting, StreamingProfile streamingProfile) {
        return prepare(cameraStreamingSetting, null, streamingProfile);
    }

    /**
     * 使用指定码率配置发布本地视频。
     * @param cameraStreamingSetting 封装采集模块的配置
     * @param watermarkSetting       封装水印参数
     * @param streamingProfile       封装推流质量、传输选项等
     * @return true 设置成功；false 设置失败
     */
    public boolean prepare(CameraStreamingSetting cameraStreamingSetting, WatermarkSetting watermarkSetting, StreamingProfile streamingProfile) {
        // Re-applies the current debug flag so native logging and the RoomManager log level
        // match it.
        setDebugLoggingEnabled(mIsDebug);
        // Registering here, before MediaStreamingManager.prepare, lets the READY state reach
        // onStateChanged and build the video source setting.
        mMediaStreamingManager.setStreamingStateListener(this);

        // Kept for READY handling and for each rotation lookup. setCaptureCameraFrameOnly(true)
        // changes the caller's own setting object.
        mCameraStreamingSetting = cameraStreamingSetting;
        mCameraStreamingSetting.setCaptureCameraFrameOnly(true);
        return mMediaStreamingManager.prepare(cameraStreamingSetting, null, watermarkSetting, streamingProfile);
    }

    /***
     * 恢复推流。
     * @return true 成功；false 失败
     */
    public boolean resume() {
        return mMediaStreamingManager.resume();
    }

    /***
     * 暂停推流。
     */
    public void pause() {
        mMediaStreamingManager.pause();
    }

    /***
     * 销毁推流管理对象
     */
    public void destroy() {
        mMediaStreamingManager.destroy();
    }

    /***
     * RTC会议是否已开始，true 会议已开始；false 会议没开始。
     * @return
     */
    public boolean isConferenceStarted() {
        return mConferenceStarted;
    }

    /***
     * 流是否已开始，true 流已开始；false 流没开始。
     * @return
     */
    public boolean isStreamingStarted() {
        return mStreamStarted;
    }

    /***
     * 开始推流。
     * @return 调用结果
     */
    public boolean startStreaming() {
        synchronized (mEngineSync) {
            return startStreamingInternal();
        }
    }

    /**
     * Succeeds only when the engine is initialized and in a room (otherwise a state goes to the
     * conference listener), streaming is not already on, and READY has built the source setting.
     * The push starts first, then the listeners and mix callback are attached, and the flag is set
     * last. Until then the listeners drop data.
     */
    private boolean startStreamingInternal() {
        boolean result = false;

        if (checkEngineReady()) {
            if (mStreamStarted) {
                Log.e(TAG, "startStreaming failed , already started !");
            } else {
                if (mRTCVideoSourceSetting == null) {
                    Log.e(TAG, "Camera not ready.");
                } else {
                    // 通知推流已经开始
                    mMediaStreamingManager.startStreaming();
                    // 回调本地视频数据
                    mRTCStreamingSession.setVideoDataListener(mVideoRenderCallback);
                    // 回调本地音频 data
                    mRTCStreamingSession.setAudioDataListener(mAudioFrameCallback);

                    mRTCStreamingSession.setMixDataCallbackEnabled(RoomManager.getInstance().getRoomId(), mRTCVideoSourceSetting);

                    mStreamStarted = true;

                    Log.d(TAG, "startStreaming success !");
                    result = true;
                }
            }
        }

        return result;
    }

    /***
     * 停止推流。
     * @return 调用结果
     */
    public boolean stopStreaming() {
        synchronized (mEngineSync) {
            return stopStreamingInternal();
        }
    }

    /**
     * Reverses the start order: the listeners are detached and mixing is disabled, then the push
     * stops, then the flag clears. There is no engine or room check, so this still works after
     * leaving the room.
     */
    private boolean stopStreamingInternal() {
        boolean result = false;

        if (!mStreamStarted) {
            Log.e(TAG, "stopStreaming failed , already stopped !");
        } else {
            // 取消本地视频数据回调
            mRTCStreamingSession.setVideoDataListener(null);
            // 取消数据回调
            mRTCStreamingSession.setAudioDataListener(null);
            // 关闭合流
            mRTCStreamingSession.setMixDataCallbackDisabled();
            // 通知推流停止
            mMediaStreamingManager.stopStreaming();

            mStreamStarted = false;

            Log.d(TAG, "stopStreaming success !");

            result = true;
        }

        return result;
    }

    /***
     * 开始RTC会议
     * @return true 成功；false 失败
     */
    public boolean startConference() {
        synchronized (mEngineSync) {
            return startConferenceInternal();
        }
    }

    /**
     * Needs a ready engine, a room and the READY source setting. The flag is set only when
     * startRTCStreaming reports success. There is no already-started check.
     */
    private boolean startConferenceInternal() {
        boolean result = false;
        if (checkEngineReady()) {
            if (mRTCVideoSourceSetting == null) {
                Log.e(TAG, "Camera not ready.");
            } else if (!mRTCStreamingSession.startRTCStreaming(RoomManager.getInstance().getRoomId(), mRTCVideoSourceSetting)) {
                Log.e(TAG, "startConference failed !");
            } else {
                mConferenceStarted = true;

                Log.d(TAG, "startConference success !");
                result = true;
            }
        }
        return result;
    }

    /***
     * 停止RTC会议
     * @return true 成功；false 失败
     */
    public boolean stopConference() {
        synchronized (mEngineSync) {
            return stopConferenceInternal();
        }
    }

    /**
     * Only the flag is checked: no engine or room check, so a conference can be stopped after the
     * room is gone.
     */
    private boolean stopConferenceInternal() {
        boolean result = false;

        if (!mConferenceStarted) {
            Log.e(TAG, "stopConference failed , already stopped !");
        } else {
            mRTCStreamingSession.stopRTCStreaming();
            mConferenceStarted = false;
            result = true;
        }
        return result;
    }

    public boolean turnLightOff() {
        return mMediaStreamingManager.turnLightOff();
    }

    public boolean turnLightOn() {
        return mMediaStreamingManager.turnLightOn();
    }

    public void doSingleTapUp(int x, int y) {
        mMediaStreamingManager.doSingleTapUp(x, y);
    }

    public void setFocusAreaIndicator(ViewGroup viewGroup, View indicatorView) {
        mMediaStreamingManager.setFocusAreaIndicator(viewGroup, indicatorView);
    }

    public void setZoomValue(int zoomValue) {
        mMediaStreamingManager.setZoomValue(zoomValue);
    }

    public int getMaxZoom() {
        return mMediaStreamingManager.getMaxZoom();
    }

    public int getZoom() {
        return mMediaStreamingManager.getZoom();
    }

    public boolean isZoomSupported() {
        return mMediaStreamingManager.isZoomSupported();
    }

    /***
     * 切换摄像头采集。
     *
     * @param cameraFacingId 前后置摄像头的描述参数
     * @return true 成功；false 失败
     */
    public boolean switchCamera(CameraStreamingSetting.CAMERA_FACING_ID cameraFacingId) {
        // The facing index changes only when the switch succeeds, so the mirror flag and rotation
        // of later frames follow the camera actually in use.
        if (!mMediaStreamingManager.switchCamera(cameraFacingId)) {
            Log.e(TAG, "failed to switch camera !");
            return false;
        }

        mCurrentCamFacingIndex = cameraFacingId;

        return true;
    }

    /**
     * 麦克风静音 / 取消静音
     * @param isMute
     * @return true 成功；false 失败
     */
    public boolean mute(boolean isMute) {
        // Fails without contacting the session unless the engine is initialized and the room
        // joined; each failure also reports a state.
        if (!checkEngineReady()) {
            return false;
        }

        if (isMute) {
            return mRTCStreamingSession.muteMicrophone();
        } else {
            return mRTCStreamingSession.unmuteMicrophone();
        }
    }

    /**
     * 踢出某用户
     * @param userId 参会的userId
     * @return true 成功；false 失败
     */
    public boolean kickoutUser(String userId) {
        if (!checkEngineReady()) {
            return false;
        }
        return mRTCStreamingSession.kickoutUser(RoomManager.getInstance().getRoomId(), userId);
    }

    /***
     * 踢出某用户
     * @param viewId 参会的useId所关联的viewId
     * @return true 成功
     */
    public boolean kickoutUser(int viewId) {
        if (!checkEngineReady()) {
            return false;
        }
        return mRTCStreamingSession.kickoutUserByViewId(RoomManager.getInstance().getRoomId(), viewId);
    }

    /***
     * 配置会议参数。
     * @param options 相关选项
     */
    public void setConferenceOptions(RTCConferenceOptions options) {
        mRTCStreamingSession.setOptions(options);
    }

    /***
     * 动态设置推流配置
     * @param profile 流配置
     */
    public void setStreamingProfile(StreamingProfile profile) {
        mMediaStreamingManager.setStreamingProfile(profile);
    }

    /***
     * 设置是否输出调试日志。
     * @param isDebug 是否设置调试日志
     */
    public void setDebugLoggingEnabled(boolean isDebug) {
        // The flag is stored so that prepare can apply it again. The RoomManager log level is set
        // from it directly.
        mIsDebug = isDebug;

        mMediaStreamingManager.setNativeLoggingEnabled(mIsDebug);

        if (mIsDebug) {
            RoomManager.getInstance().setLogLevel("debug verbose");
        } else {
            RoomManager.getInstance().setLogLevel("error");
        }
    }

    /**
     * 设置美颜，美白等效果
     * @param videoFilterType
     */
    public final void setVideoFilterType(CameraStreamingSetting.VIDEO_FILTER_TYPE videoFilterType) {
        mMediaStreamingManager.setVideoFilterType(videoFilterType);
    }

    /**
     * 动态配置美颜参数
     * @param settings
     */
    public final void updateFaceBeautySetting(CameraStreamingSetting.FaceBeautySetting settings) {
        mMediaStreamingManager.updateFaceBeautySetting(settings);
    }

    /**
     * 远端窗口事件侦听
     * @param listener
     */
    public final void setRemoteWindowEventListener(RTCRemoteWindowEventListener listener) {
        mRTCStreamingSession.setRemoteWindowListener(listener);
    }

    /***
     * 注册RTC会议的状态改变事件
     * @param listener null 移除
     */
    public final void setConferenceStateListener(RTCConferenceStateChangedListener listener) {
        // Kept here as well so that failures found by checkEngineReady reach the same listener
        // that the session uses.
        mConferenceStateListener = listener;
        mRTCStreamingSession.setConferenceStateListener(listener);
    }

    public final void setStreamingPreviewCallback(StreamingPreviewCallback previewCallback) {
        // The application callback sees each preview frame before it is forwarded to the session.
        mPreviewCallback = previewCallback;
    }

    public final void setSurfaceTextureCallback(SurfaceTextureCallback surfaceTextureCallback) {
        mMediaStreamingManager.setSurfaceTextureCallback(surfaceTextureCallback);
    }

    /**
     * 注册推流的状态改变事件
     * @param listener
     */
    public final void setStreamingStateListener(StreamingStateChangedListener listener) {
        mStreamingStateListener = listener;
    }

    /***
     * 推流会话事件侦听
     * @param listener
     */
    public final void setStreamingSessionListener(StreamingSessionListener listener) {
        mMediaStreamingManager.setStreamingSessionListener(listener);
    }

    /**
     * 设置推流过程中状态监听器
     * @param callback
     */
    public final void setStreamStatusCallback(StreamStatusCallback callback) {
        mMediaStreamingManager.setStreamStatusCallback(callback);
    }



    // 回调
    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
    }

    private boolean isFrontCamera() {
        return mCurrentCamFacingIndex == CameraStreamingSetting.CAMERA_FACING_ID.CAMERA_FACING_FRONT;
    }

    /**
     * The front camera uses the configured display orientation as is; any other facing adds 180
     * modulo 360, for example 90 becomes 270 and 270 becomes 90.
     */
    private int getDisplayRotation() {
        return mCurrentCamFacingIndex == CameraStreamingSetting.CAMERA_FACING_ID.CAMERA_FACING_FRONT ?
                mCameraStreamingSetting.getCameraDisplayOrientation() :
                (mCameraStreamingSetting.getCameraDisplayOrientation() + 180) % 360;
    }

    /***
     * 预览帧数据回调
     * @param bytes  预览帧数据
     * @param width 宽
     * @param height 高
     * @return 总是 true
     */
    @Override
    public boolean onPreviewFrame(byte[] bytes, int width, int height) {
        // The application callback runs first. The frame goes to the session when either streaming
        // or the conference is on, with the whole array length, a System.nanoTime timestamp, and
        // rotation and mirror computed from the current facing. The return value is always true.
        if (mPreviewCallback != null) {
            mPreviewCallback.onPreviewFrame(bytes, width, height);
        }

        if (isStreamingStarted() || isConferenceStarted()) {
            mRTCStreamingSession.sendVideoFrame(bytes, bytes.length, width, height,
                    getDisplayRotation(), isFrontCamera(), System.nanoTime());
        }

        return true;
    }

    @Override
    public void onStateChanged(StreamingState streamingState, Object extra) {

        // On READY a fresh source setting is built from the camera setting: NV21 format, preview
        // width and height, mirroring only for the front camera, and the display rotation. For
        // example, a back camera with orientation 90 gives rotation 270 and no mirror. Until this
        // runs, both start methods fail with "Camera not ready."
        switch (streamingState) {
            case READY:
                // 预览就绪，根据摄像头配置生成视频源配置
                mRTCVideoSourceSetting = new RTCVideoSourceSetting();
                mCurrentCamFacingIndex = mCameraStreamingSetting.getCameraFacingId();
                mRTCVideoSourceSetting.setVideoMirror(isFrontCamera());
                mRTCVideoSourceSetting.setVideoRotation(getDisplayRotation());
                mRTCVideoSourceSetting.setVideoFormat(RTCVideoSourceSetting.VIDEO_SOURCE_FORMAT_NV21);
                mRTCVideoSourceSetting.setVideoSize(mCameraStreamingSetting.getCameraPreviewWidth(), mCameraStreamingSetting.getCameraPreviewHeight());
                break;
            default:
                break;
        }

        // The application listener is called after the READY handling, so at READY it can already
        // start streaming or the conference.
        if (mStreamingStateListener != null) {
            mStreamingStateListener.onStateChanged(streamingState, extra);
        }
    }

    // 帮助方法
    protected boolean checkEngineReady() {
        // The engine is checked before the room, so only the first unmet condition is reported,
        // always with code 0.
        boolean ready = false;

        if (!RoomManager.getInstance().isEngineReady()) {
            reportState(RTCConferenceState.ENGINE_NOT_INITIALIZED);
        } else if (!RoomManager.getInstance().isInRoom()) {
            reportState(RTCConferenceState.NOT_JOIN_ROOM);
        } else {
            ready = true;
        }

        return ready;
    }

    private void reportState(RTCConferenceState conferenceState) {
        dispatchState(conferenceState, 0);
    }

    /**
     * Without a registered listener the state is dropped silently.
     */
    private void dispatchState(RTCConferenceState conferenceState, int code) {
        if (mConferenceStateListener != null) {
            mConferenceStateListener.onConferenceStateChanged(conferenceState, code);
        }
    }

}
