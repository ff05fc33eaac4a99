/*
 * Exchanges audio and video with an RTC conference when the application supplies its own raw
 * frames instead of a camera. The StreamingSession exists from construction; the StreamingManager
 * used for pushing is created only in prepare, so the push-related calls check for null. Frames
 * given to inputVideoFrame go to the session using the RTCVideoSourceSetting from the last start
 * call. Session output returns through two listeners that push to the StreamingManager only while
 * streaming. Engine and room readiness are checked on start, mute, kick and input, and each
 * failure is reported to the conference state listener.
 */
package com.qiniu.pili.droid.rtcstreaming;

import android.content.Context;
import android.util.Log;

import com.qiniu.pili.droid.rtcstreaming.core.RoomManager;
import com.qiniu.pili.droid.rtcstreaming.core.StreamingSession;
import com.qiniu.pili.droid.streaming.AVCodecType;
import com.qiniu.pili.droid.streaming.StreamStatusCallback;
import com.qiniu.pili.droid.streaming.StreamingManager;
import com.qiniu.pili.droid.streaming.StreamingProfile;
import com.qiniu.pili.droid.streaming.StreamingStateChangedListener;
import com.qiniu.pili.droid.streaming.VideoSourceConfig;

/***
 * 自行输入视频数据的音视频交互管理器
 */
public final class RTCStreamingManager {
    /**
     * Stored so that prepare can attach them to each StreamingManager it creates, even when they
     * were set before prepare.
     */
    private StreamingStateChangedListener streamingStateListener;
    private StreamStatusCallback streamStatusCallback;

    private static final String TAG = "RTCStreamingManager";

    private StreamingManager streamingManager;
    private StreamingSession conferenceCore;

    /**
     * Set by either start method and read by inputVideoFrame for size, rotation and mirror.
     */
    private RTCVideoSourceSetting videoSourceSetting;

    private boolean streamingStarted = false;
    private boolean conferenceStarted = false;

    private Context context;

    private boolean debugLoggingEnabled = false;

    /**
     * Pushes session video to the StreamingManager only while streaming is on; data at other times
     * is dropped.
     */
    private StreamingSession.VideoDataListener videoRenderCallback = new StreamingSession.VideoDataListener() {
        @Override
        public void onVideoSize(int width, int height) {
            Log.d(TAG, "OnVideoRenderCallback onSetVideoSize: " + width + "x" + height);
        }

        @Override
        public void onVideoData(byte[] data, int length, long timeStamp) {
            if (streamingStarted) {
                streamingManager.sendVideoFrame(data, timeStamp);
            }
        }
    };

    /**
     * The session timestamp is divided by 1000 before pushing, for example 40000 becomes 40.
     */
    private StreamingSession.AudioDataListener audioFrameCallback = new StreamingSession.AudioDataListener() {
        @Override
        public void onAudioData(byte[] data, int length, long timeStamp) {
            if (streamingStarted) {
                streamingManager.sendAudioFrame(data, timeStamp / 1000, false);
            }
        }
    };

    private RTCConferenceStateChangedListener conferenceStateListener;

    /**
     * Only the application context is kept. No StreamingManager exists until prepare.
     */
    public RTCStreamingManager(Context context) {
        this.context = context.getApplicationContext();
        conferenceCore = new StreamingSession();
    }

    /***
     * 添加远端窗口
     * @param rtcVideoWindow 用来显示远端视频的 Surface 容器
     */
    public void addRemoteWindow(RTCVideoWindow rtcVideoWindow) {
        conferenceCore.addRemoteWindow(rtcVideoWindow);
    }

    /***
     * 创建推流管理对象，并以 streamingProfile 初始化。
     * @param streamingProfile 封装推流质量、传输选项等
     */
    public boolean prepare(StreamingProfile streamingProfile) {
        // Each call creates a new StreamingManager. Debug logging and the stored listeners are
        // applied to it before its prepare runs.
        streamingManager = new StreamingManager(context, AVCodecType.SW_VIDEO_WITH_SW_AUDIO_CODEC);

        setDebugLoggingEnabled(debugLoggingEnabled);

        setStreamingStateListener(streamingStateListener);
        setStreamStatusCallback(streamStatusCallback);

        return streamingManager.prepare(streamingProfile);
    }

    /***
     * 恢复推流。
     * @return true 成功；false 失败
     */
    public boolean resume() {
        // Returns true when prepare has never run, since there is nothing to resume.
        return streamingManager == null || streamingManager.resume();
    }

    /***
     * 暂停推流。
     */
    public void pause() {
        if (streamingManager != null) {
            streamingManager.pause();
        }
    }

    /***
     * 销毁推流管理对象
     */
    public void destroy() {
        if (streamingManager != null) {
            streamingManager.destroy();
        }
    }

    /***
     * RTC会议是否已开始，true 会议已开始；false 会议没开始。
     * @return
     */
    public boolean isConferenceStarted() {
        return conferenceStarted;
    }

    /***
     * 流是否已开始，true 流已开始；false 流没开始。
     * @return
     */
    public boolean isStreamingStarted() {
        return streamingStarted;
    }

    /**
     * 开始推流。
     * @return
     */
    public boolean startStreaming(RTCVideoSourceSetting setParam) {
        // Needs a ready engine and room, streaming not yet on, and a prepared manager. The given
        // setting is stored before the format check, so an unsupported format throws while that
        // setting stays stored.
        boolean result = false;
        if (checkEngineReady()) {
            if (streamingStarted) {
                Log.e(TAG, "startStreaming failed , already started !");
            } else if (streamingManager == null) {
                Log.e(TAG, "startStreaming failed , not prepared or streaming manager == null !");
            } else {
                videoSourceSetting = setParam;

                VideoSourceConfig vcfg = new VideoSourceConfig();
                // The rotation is applied to the size and the source itself is given rotation 0.
                // For example, 640x480 at 90 degrees becomes a 480x640 source; at 0 or 180 degrees
                // it stays 640x480.
                if (setParam.getVideoRotation() == 0 || setParam.getVideoRotation() == 180) {
                    vcfg.setVideoSourceSize(setParam.getVideoWidth(), setParam.getVideoHeight());
                } else {
                    vcfg.setVideoSourceSize(setParam.getVideoHeight(), setParam.getVideoWidth());
                }
                vcfg.setVideoSourceRotation(0);
                vcfg.setVideoSourceMirror(setParam.isVideoMirror());
                // Only the two format constants are accepted, each mapped to the code the
                // StreamingManager takes. Any other value throws IllegalArgumentException after
                // the stored setting has changed.
                if (setParam.getVideoFormat() == RTCVideoSourceSetting.VIDEO_SOURCE_FORMAT_I420) {
                    vcfg.setVideoSourceFormat(3);
                } else if (setParam.getVideoFormat() == RTCVideoSourceSetting.VIDEO_SOURCE_FORMAT_NV21) {
                    vcfg.setVideoSourceFormat(2);
                } else {
                    throw new IllegalArgumentException("Unsupported input source !");
                }

                streamingManager.startStreaming(vcfg);

                // Session output is attached only after the push has started, and the flag is set
                // last; the listeners drop data until then.
                conferenceCore.setVideoDataListener(videoRenderCallback);
                conferenceCore.setAudioDataListener(audioFrameCallback);
                conferenceCore.setMixDataCallbackEnabled(RoomManager.getInstance().getRoomId(), setParam);

                streamingStarted = true;

                Log.d(TAG, "startStreaming success !");
                result = true;
            }
        }
        return result;
    }

    /***
     * 停止推流。
     * @return 调用结果
     */
    public boolean stopStreaming() {
        // Fails when prepare never ran or streaming is off. Otherwise the session output is
        // detached before the push stops. There is no engine check.
        boolean result = false;
        if (streamingManager == null) {
            Log.e(TAG, "stopStreaming failed , not prepared or streaming manager == null !");
        } else if (!streamingStarted) {
            Log.e(TAG, "stopStreaming failed , already stopped !");
        } else {
            conferenceCore.setVideoDataListener(null);
            conferenceCore.setAudioDataListener(null);
            conferenceCore.setMixDataCallbackDisabled();

            streamingManager.stopStreaming();

            streamingStarted = false;

            Log.d(TAG, "stopStreaming success !");
            result = true;
        }
        return result;
    }

    /***
     * 开始RTC会议
     * @param setParam 本地的相关配置
     * @return true 成功；false 失败
     */
    public boolean startConference(RTCVideoSourceSetting setParam) {
        // The setting is stored as soon as the engine is ready, even when startRTCStreaming then
        // fails, so inputVideoFrame can use it. There is no already-started check.
        boolean result = false;
        if (checkEngineReady()) {
            videoSourceSetting = setParam;

            if (!conferenceCore.startRTCStreaming(RoomManager.getInstance().getRoomId(), setParam)) {
                Log.e(TAG, "startConference failed !");
            } else {
                conferenceStarted = true;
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
        // Only the flag is checked, so the conference can be stopped without a ready engine.
        boolean result = false;
        if (!conferenceStarted) {
            Log.e(TAG, "stopConference failed , already stopped !");
        } else {
            conferenceCore.stopRTCStreaming();
            conferenceStarted = false;
            result = true;
        }
        return result;
    }

    /***
     * 原始视频数据输入。<br/>
     * 数据按 startStreaming / startConference 传入的 RTCVideoSourceSetting 处理。
     * @param data 原始视频数据
     * @param timestamp 时间戳
     * @return 调用结果
     */
    public boolean inputVideoFrame(byte[] data, long timestamp) {
        // Throws if no source setting was ever given. Returns false unless streaming or the
        // conference is active and the session takes the frame. Size, rotation and mirror come
        // from the stored setting, and the whole array length is sent.
        boolean result = false;
        if (checkEngineReady()) {
            if (videoSourceSetting == null) {
                throw new IllegalStateException("mRTCVideoSourceSetting == null !");
            } else if (!streamingStarted && !conferenceStarted) {
                Log.e(TAG, "inputVideoFrame failed, streaming or conference not started !");
            } else {
                // Width, height, rotation and mirror are passed as stored. The swapped size used
                // for the push source in startStreaming is not applied here.
                result = conferenceCore.sendVideoFrame(data, data.length,
                        videoSourceSetting.getVideoWidth(), videoSourceSetting.getVideoHeight(),
                        videoSourceSetting.getVideoRotation(), videoSourceSetting.isVideoMirror(),
                        timestamp);
            }
        }

        return result;
    }

    /**
     * 麦克风静音 / 取消静音
     * @param isMute
     * @return true 成功；false 失败
     */
    public boolean mute(boolean isMute) {
        if (!checkEngineReady()) {
            return false;
        }

        if (isMute) {
            return conferenceCore.muteMicrophone();
        } else {
            return conferenceCore.unmuteMicrophone();
        }
    }

    /**
     * 踢出某用户
     * @param remoteUserId 参会的userId
     * @return true 成功；false 失败
     */
    public boolean kickoutUser(String remoteUserId) {
        if (!checkEngineReady()) {
            return false;
        }
        return conferenceCore.kickoutUser(RoomManager.getInstance().getRoomId(), remoteUserId);
    }

    /***
     * 踢出某用户
     * @param remoteViewId 参会的useId所关联的viewId
     * @return true 成功
     */
    public boolean kickoutUser(int remoteViewId) {
        if (!checkEngineReady()) {
            return false;
        }
        return conferenceCore.kickoutUserByViewId(RoomManager.getInstance().getRoomId(), remoteViewId);
    }

    /***
     * 配置会议参数。
     * @param options 相关选项
     */
    public void setConferenceOptions(RTCConferenceOptions options) {
        conferenceCore.setOptions(options);
    }

    /***
     * 动态设置推流配置
     * @param streamingProfile 流配置
     */
    public void setStreamingProfile(StreamingProfile streamingProfile) {
        if (streamingManager != null) {
            streamingManager.setStreamingProfile(streamingProfile);
        }
    }

    /***
     * 设置是否输出调试日志。
     * @param isDebug 是否设置调试日志
     */
    public void setDebugLoggingEnabled(boolean isDebug) {
        // The flag is kept for prepare to apply again. The native logging switch only reaches a
        // manager that already exists.
        debugLoggingEnabled = isDebug;

        if (streamingManager != null) {
            streamingManager.setNativeLoggingEnabled(debugLoggingEnabled);
        }

        if (isDebug) {
            RoomManager.getInstance().setLogLevel("debug verbose");
        } else {
            RoomManager.getInstance().setLogLevel("error");
        }
    }

    /***
     * 远端窗口事件侦听
     * @param listener
     */
    public final void setRemoteWindowEventListener(RTCRemoteWindowEventListener listener) {
        conferenceCore.setRemoteWindowListener(listener);
    }

    /***
     * 注册RTC会议的状态改变事件
     * @param listener null 移除
     */
    public final void setConferenceStateListener(RTCConferenceStateChangedListener listener) {
        conferenceStateListener = listener;
        conferenceCore.setConferenceStateListener(listener);
    }

    /**
     * 注册推流的状态改变事件
     * @param listener
     */
    public final void setStreamingStateListener(StreamingStateChangedListener listener) {
        // The listener is always stored, but only a non-null one is passed to an existing manager.
        // Passing null does not detach a listener the manager already has.
        if (listener != null && streamingManager != null) {
            streamingManager.setStreamingStateListener(listener);
        }
        streamingStateListener = listener;
    }

    /**
     * 设置推流过程中状态监听器
     * @param callback
     */
    public final void setStreamStatusCallback(StreamStatusCallback callback) {
        // Same rule as the state listener: always stored, and only non-null values reach an
        // existing manager.
        if (callback != null && streamingManager != null) {
            streamingManager.setStreamStatusCallback(callback);
        }
        this.streamStatusCallback = callback;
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

    private void dispatchState(RTCConferenceState conferenceState, int code) {
        if (conferenceStateListener != null) {
            conferenceStateListener.onConferenceStateChanged(conferenceState, code);
        }
    }
}
