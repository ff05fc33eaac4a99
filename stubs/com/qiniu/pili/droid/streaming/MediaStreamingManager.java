// Stands in for Qiniu's PLDroidMediaStreaming SDK (com.qiniu.pili.droid.streaming), written from the
// app's calls: the camera (preview, torch, zoom, focus, beauty filter), encoder and RTMP pusher of a
// live broadcast, as one device. prepare() opens the camera (PREPARING, READY, TORCH_INFO),
// startStreaming() pushes (CONNECTING, STREAMING), stopStreaming() ends it (SHUTDOWN); states
// arrive on the main thread. No GL surface exists here, so the SurfaceTextureCallback is kept but
// never called; preview frames (NV21) go to a StreamingPreviewCallback from a camera thread.
package com.qiniu.pili.droid.streaming;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.qiniu.pili.droid.streaming.widget.AspectFrameLayout;

public class MediaStreamingManager {

    private static final String TAG = "MediaStreamingManager";
    private static final int DEFAULT_PREVIEW_FPS = 20;

    private final Context context;
    private final AspectFrameLayout aspectLayout;
    private final GLSurfaceView previewView;
    private final AVCodecType codecType;
    private final Pusher pusher = new Pusher();

    private CameraStreamingSetting cameraSetting;
    private MicrophoneStreamingSetting microphoneSetting;
    private WatermarkSetting watermarkSetting;
    private boolean prepared;
    private boolean paused;
    private boolean destroyed;

    /** the camera now open, null when closed */
    private CameraDevice camera;
    /** the camera to open on the next prepare/resume (kept across switches) */
    private CameraDevice selectedCamera;
    private boolean torchOn;
    private int zoom;
    private CameraStreamingSetting.VIDEO_FILTER_TYPE videoFilter = CameraStreamingSetting.VIDEO_FILTER_TYPE.VIDEO_FILTER_NONE;
    private CameraStreamingSetting.FaceBeautySetting faceBeautySetting;
    private ViewGroup focusIndicatorParent;
    private View focusIndicator;

    private SurfaceTextureCallback surfaceTextureCallback;
    private volatile StreamingPreviewCallback previewCallback;
    private StreamingSessionListener sessionListener;
    private StreamStatusCallback streamStatusCallback;
    private PreviewThread previewThread;

    /** a manager without a camera (audio only) */
    public MediaStreamingManager(Context context) {
        this(context, null, null, AVCodecType.HW_VIDEO_WITH_HW_AUDIO_CODEC);
    }

    public MediaStreamingManager(Context context, AspectFrameLayout layout, GLSurfaceView previewView) {
        this(context, layout, previewView, AVCodecType.HW_VIDEO_WITH_HW_AUDIO_CODEC);
    }

    public MediaStreamingManager(Context context, AspectFrameLayout layout, GLSurfaceView previewView, AVCodecType codecType) {
        StreamingEnv.requireContext();
        this.context = context;
        this.aspectLayout = layout;
        this.previewView = previewView;
        // The codec type is only logged in this stub; the SDK chooses hardware or software
        // encoders by it.
        this.codecType = codecType;
    }

    private boolean hasCamera() {
        return previewView != null;
    }

    public void setStreamingStateListener(StreamingStateChangedListener listener) {
        pusher.setListener(listener);
    }

    /** an audio-only push, or a camera one with the default camera settings */
    public boolean prepare(StreamingProfile profile) {
        return prepare(null, null, null, profile);
    }

    /** a camera with no push profile only previews until a profile is set */
    public boolean prepare(CameraStreamingSetting cameraSetting, StreamingProfile profile) {
        return prepare(cameraSetting, null, null, profile);
    }

    public synchronized boolean prepare(CameraStreamingSetting cameraSetting, MicrophoneStreamingSetting microphoneSetting,
                                        WatermarkSetting watermarkSetting, StreamingProfile profile) {
        if (destroyed) {
            return false;
        }
        // Focus mode, recording hint, preview size and frame-only settings are only logged by this
        // stub; the SDK applies them to the camera.
        this.cameraSetting = cameraSetting != null ? cameraSetting : new CameraStreamingSetting();
        this.microphoneSetting = microphoneSetting != null ? microphoneSetting : new MicrophoneStreamingSetting();
        this.watermarkSetting = watermarkSetting;
        this.videoFilter = this.cameraSetting.getVideoFilter();
        this.faceBeautySetting = this.cameraSetting.getFaceBeautySetting();
        this.selectedCamera = CameraDevice.find(this.cameraSetting.getCameraFacingId());
        pusher.setProfile(profile);
        prepared = true;
        paused = false;
        Log.i(TAG, "prepare " + codecType + " " + this.cameraSetting + " " + watermarkSetting + " " + profile);
        pusher.report(StreamingState.PREPARING, null);
        return open();
    }

    /** opens the selected camera (if this manager has one) and reports READY */
    private boolean open() {
        if (hasCamera()) {
            if (selectedCamera == null) {
                pusher.report(StreamingState.OPEN_CAMERA_FAIL, cameraSetting.getCameraFacingId().ordinal());
                return false;
            }
            camera = selectedCamera;
            zoom = 0;
            torchOn = false;
            fitPreview();
            startPreviewFrames();
        }
        pusher.report(StreamingState.READY, null);
        if (camera != null) {
            pusher.report(StreamingState.TORCH_INFO, camera.hasTorch);
        }
        return true;
    }

    private void close() {
        stopPreviewFrames();
        torchOn = false;
        camera = null;
    }

    /** sets the layout's aspect ratio to the preview as shown (turned by the display orientation) */
    private void fitPreview() {
        if (aspectLayout == null) {
            return;
        }
        final boolean turned = camera.displayOrientation() % 180 != 0;
        final int w = cameraSetting.getCameraPreviewWidth();
        final int h = cameraSetting.getCameraPreviewHeight();
        pusher.post(new Runnable() {
            @Override
            public void run() {
                aspectLayout.setAspectRatio(turned ? (double) h / w : (double) w / h);
            }
        });
    }

    /** reopens the camera after pause (READY again); false before prepare or after destroy */
    public synchronized boolean resume() {
        if (!prepared || destroyed) {
            return false;
        }
        if (paused) {
            paused = false;
            return open();
        }
        return true;
    }

    /** closes the camera and ends a push in progress */
    public synchronized void pause() {
        if (!prepared || paused) {
            return;
        }
        paused = true;
        pusher.stop();
        close();
    }

    public synchronized void destroy() {
        pause();
        destroyed = true;
        prepared = false;
    }

    public synchronized boolean startStreaming() {
        if (!prepared || paused || destroyed) {
            return false;
        }
        return pusher.start();
    }

    public boolean stopStreaming() {
        return pusher.stop();
    }

    public synchronized boolean switchCamera() {
        return camera != null && switchTo(camera.next());
    }

    public synchronized boolean switchCamera(CameraStreamingSetting.CAMERA_FACING_ID facing) {
        CameraDevice target = CameraDevice.find(facing);
        return camera != null && target != null && switchTo(target);
    }

    private boolean switchTo(CameraDevice target) {
        if (target != camera) {
            stopPreviewFrames();
            camera = target;
            selectedCamera = target;
            zoom = 0;
            torchOn = false;
            fitPreview();
            startPreviewFrames();
        }
        pusher.report(StreamingState.CAMERA_SWITCHED, camera.id);
        pusher.report(StreamingState.TORCH_INFO, camera.hasTorch);
        return true;
    }

    /** false when no camera is open or it has no torch */
    public synchronized boolean turnLightOn() {
        if (camera == null || !camera.hasTorch) {
            return false;
        }
        // Only the flag changes here; the SDK turns the camera's flash on or off.
        torchOn = true;
        return true;
    }

    public synchronized boolean turnLightOff() {
        if (camera == null || !camera.hasTorch) {
            return false;
        }
        torchOn = false;
        return true;
    }

    public synchronized boolean isZoomSupported() {
        return camera != null && camera.maxZoom > 0;
    }

    public synchronized int getMaxZoom() {
        return camera == null ? 0 : camera.maxZoom;
    }

    public synchronized int getZoom() {
        return zoom;
    }

    /** clamped to 0..getMaxZoom() */
    public synchronized void setZoomValue(int value) {
        if (camera != null) {
            // Only the stored value changes in this stub; the SDK sets the camera's zoom.
            zoom = Math.max(0, Math.min(value, camera.maxZoom));
        }
    }

    public synchronized void setFocusAreaIndicator(ViewGroup parent, View indicator) {
        this.focusIndicatorParent = parent;
        this.focusIndicator = indicator;
    }

    /**
     * Focuses on the touched point: the indicator (if set) is shown centred there and hidden again
     * when the touch focus resets (the setting's delay).
     */
    public synchronized void doSingleTapUp(final int x, final int y) {
        if (camera == null) {
            return;
        }
        final View indicator = focusIndicator;
        final ViewGroup parent = focusIndicatorParent;
        if (indicator == null) {
            return;
        }
        // Only the indicator moves; no focus is asked of any camera, unlike the SDK, which focuses
        // on the tapped area.
        pusher.post(new Runnable() {
            @Override
            public void run() {
                View moved = parent != null ? parent : indicator;
                moved.setX(x - moved.getWidth() / 2f);
                moved.setY(y - moved.getHeight() / 2f);
                indicator.setVisibility(View.VISIBLE);
            }
        });
        pusher.postDelayed(new Runnable() {
            @Override
            public void run() {
                indicator.setVisibility(View.INVISIBLE);
            }
        }, cameraSetting.getResetTouchFocusDelayInMs());
    }

    public synchronized void setVideoFilterType(CameraStreamingSetting.VIDEO_FILTER_TYPE filter) {
        // Stored only: no frames here pass through a filter or the beauty settings, while the SDK
        // applies them to the preview and the pushed video.
        this.videoFilter = filter;
    }

    public synchronized void updateFaceBeautySetting(CameraStreamingSetting.FaceBeautySetting setting) {
        this.faceBeautySetting = setting;
    }

    public synchronized void setSurfaceTextureCallback(SurfaceTextureCallback callback) {
        this.surfaceTextureCallback = callback;
    }

    public synchronized void setStreamingPreviewCallback(StreamingPreviewCallback callback) {
        this.previewCallback = callback;
        if (callback != null) {
            startPreviewFrames();
        }
    }

    public synchronized void setStreamingSessionListener(StreamingSessionListener listener) {
        // Kept but never called in this stub, unlike the SDK, which calls it on session events.
        this.sessionListener = listener;
    }

    public synchronized void setStreamStatusCallback(StreamStatusCallback callback) {
        // Kept but never called in this stub; the SDK calls it with the stream's status while
        // pushing.
        this.streamStatusCallback = callback;
    }

    /** used from the next push on */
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

    private void startPreviewFrames() {
        if (camera == null || previewCallback == null || previewThread != null) {
            return;
        }
        StreamingProfile profile = pusher.getProfile();
        int fps = profile == null ? DEFAULT_PREVIEW_FPS : profile.getVideoFps(DEFAULT_PREVIEW_FPS);
        previewThread = new PreviewThread(cameraSetting.getCameraPreviewWidth(), cameraSetting.getCameraPreviewHeight(), fps);
        previewThread.start();
    }

    private void stopPreviewFrames() {
        if (previewThread != null) {
            previewThread.running = false;
            previewThread.interrupt();
            previewThread = null;
        }
    }

    /** The camera's preview: NV21 frames of a moving grey ramp at the profile's frame rate. */
    private class PreviewThread extends Thread {
        private final int width;
        private final int height;
        private final long periodMs;
        volatile boolean running = true;

        PreviewThread(int width, int height, int fps) {
            super("camera-preview");
            setDaemon(true);
            this.width = width;
            this.height = height;
            this.periodMs = Math.max(1, 1000 / Math.max(1, fps));
        }

        @Override
        public void run() {
            byte[] frame = new byte[width * height * 3 / 2];
            int n = 0;
            while (running) {
                for (int y = 0; y < height; y++) {
                    int row = y * width;
                    for (int x = 0; x < width; x++) {
                        frame[row + x] = (byte) (x + y + n * 4);
                    }
                }
                for (int i = width * height; i < frame.length; i++) {
                    frame[i] = (byte) 128;
                }
                StreamingPreviewCallback callback = previewCallback;
                if (callback != null) {
                    callback.onPreviewFrame(frame, width, height);
                }
                n++;
                try {
                    Thread.sleep(periodMs);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
