/*
 * Runs a camera preview through a MediaStreamingManager and hands each preview frame's texture to
 * a CameraPresenter for drawing. The streaming environment is set up in onCreate; the manager is
 * built and prepared once views are bound in onViewCreated, then resumed and paused with the
 * fragment and destroyed in onDestroy. Surface callbacks forward the surface lifecycle and every
 * frame to the presenter, and onDrawFrame returns the presenter's result to the streaming library.
 * A Bundle posted on the EventBus with the switch-camera reason flips the camera.
 */
package com.obnovan.danmeng.fragment;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.obnovan.danmeng.R;
import com.obnovan.danmeng.camera.render.CameraPresenter;
import com.obnovan.danmeng.util.AppConstants;
import com.obnovan.danmeng.view.CameraPreviewFrameView;
import com.qiniu.pili.droid.streaming.CameraStreamingSetting;
import com.qiniu.pili.droid.streaming.MediaStreamingManager;
import com.qiniu.pili.droid.streaming.StreamingEnv;
import com.qiniu.pili.droid.streaming.SurfaceTextureCallback;
import com.qiniu.pili.droid.streaming.widget.AspectFrameLayout;

import io.rong.eventbus.EventBus;

public class CameraPreviewFragment extends Fragment implements SurfaceTextureCallback {

    private final String tag = CameraPreviewFragment.class.getSimpleName();
    /**
     * Bound by ButterKnife in onViewCreated; both view fields are null before that.
     */
    @BindView(R.id.lyt_cameraPreview)
    AspectFrameLayout mLytCameraPreview;
    @BindView(R.id.sfv_cameraPreview)
    CameraPreviewFrameView mSfvCameraPreview;
    private Activity activity;
    /**
     * Created in onViewCreated and used by onResume, onPause, onDestroy and the camera switch, so
     * these rely on the view having been created.
     */
    private MediaStreamingManager streamingManager;

    private CameraStreamingSetting streamingSetting;

    /**
     * Created with the fragment and kept for its whole life, across surface recreation.
     */
    private CameraPresenter cameraPresenter = new CameraPresenter();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set up here with the application context, before onViewCreated builds the manager.
        StreamingEnv.init(activity.getApplicationContext());
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera_preview, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);
        mLytCameraPreview.setShowMode(AspectFrameLayout.SHOW_MODE.FULL);
        streamingSetting = new CameraStreamingSetting();
        // The facing actually used comes from pickCameraFacing. Touch focus resets after 3000 ms,
        // and the preview uses the small size level at a 16:9 ratio with the beauty filter.
        streamingSetting.setCameraId(Camera.CameraInfo.CAMERA_FACING_BACK)
                .setContinuousFocusModeEnabled(true)
                .setRecordingHint(false)
                .setCameraFacingId(pickCameraFacing())
                .setBuiltInFaceBeautyEnabled(true)
                .setResetTouchFocusDelayInMs(3000)
                .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                .setCameraPrvSizeLevel(CameraStreamingSetting.PREVIEW_SIZE_LEVEL.SMALL)
                .setCameraPrvSizeRatio(CameraStreamingSetting.PREVIEW_SIZE_RATIO.RATIO_16_9)
                .setFaceBeautySetting(new CameraStreamingSetting.FaceBeautySetting(1.0f, 1.0f, 0.8f))
                .setVideoFilter(CameraStreamingSetting.VIDEO_FILTER_TYPE.VIDEO_FILTER_BEAUTY);

        // A view built again replaces the manager, so the old one is released first.
        if (streamingManager != null) streamingManager.destroy();
        streamingManager = new MediaStreamingManager(activity.getApplicationContext(), mLytCameraPreview, mSfvCameraPreview);
        streamingManager.prepare(streamingSetting, null);
        // Preview frames reach onDrawFrame through this callback.
        streamingManager.setSurfaceTextureCallback(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        streamingManager.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        streamingManager.pause();
    }

    @Override
    public void onDestroy() {
        // Destroys the manager before unregistering and before the superclass call.
        streamingManager.destroy();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onSurfaceCreated() {
        Log.i(tag, "onSurfaceCreated");
        cameraPresenter.onSurfaceCreated(activity);
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        Log.i(tag, "onSurfaceChanged width:" + width + ",height:" + height);
        cameraPresenter.onSurfaceChanged(width, height);
    }

    @Override
    public void onSurfaceDestroyed() {
        Log.i(tag, "onSurfaceDestroyed");
        cameraPresenter.onSurfaceDestroyed();
    }

    @Override
    public int onDrawFrame(int texId, int width, int height, float[] transformMatrix) {
        // Hands the presenter's texture id back to the streaming library for this frame.
        return cameraPresenter.onDrawFrame(texId, width, height);
    }

    // prefers a third camera, then the front one, else the back one
    private CameraStreamingSetting.CAMERA_FACING_ID pickCameraFacing() {
        return CameraStreamingSetting.hasCameraFacing(CameraStreamingSetting.CAMERA_FACING_ID.CAMERA_FACING_3RD) ?
                CameraStreamingSetting.CAMERA_FACING_ID.CAMERA_FACING_3RD :
                CameraStreamingSetting.hasCameraFacing(CameraStreamingSetting.CAMERA_FACING_ID.CAMERA_FACING_FRONT) ?
                        CameraStreamingSetting.CAMERA_FACING_ID.CAMERA_FACING_FRONT :
                        CameraStreamingSetting.CAMERA_FACING_ID.CAMERA_FACING_BACK;
    }

    public void onEventMainThread(Bundle data) {
        // Every Bundle posted on the EventBus arrives here; only one whose reason is
        // REASON_SWITCH_CAMERA switches the camera, and the rest are ignored.
        if (data.getInt("reason") == AppConstants.REASON_SWITCH_CAMERA) {
            streamingManager.switchCamera();
        }
    }
}
