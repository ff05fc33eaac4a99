// Stands in for Qiniu's PLDroidMediaStreaming SDK (com.qiniu.pili.droid.streaming), written from the
// app's calls: which camera to open and how (focus, preview size, beauty filter).
package com.qiniu.pili.droid.streaming;

import android.hardware.Camera;

public class CameraStreamingSetting {

    public enum CAMERA_FACING_ID {
        CAMERA_FACING_BACK,
        CAMERA_FACING_FRONT,
        CAMERA_FACING_3RD
    }

    public enum PREVIEW_SIZE_LEVEL {
        SMALL
    }

    public enum PREVIEW_SIZE_RATIO {
        RATIO_16_9
    }

    public enum VIDEO_FILTER_TYPE {
        VIDEO_FILTER_NONE,
        VIDEO_FILTER_BEAUTY
    }

    /** The built-in beauty filter's strengths, each from 0 to 1. */
    public static class FaceBeautySetting {
        final float beautyLevel;
        final float whiten;
        final float redden;

        public FaceBeautySetting(float beautyLevel, float whiten, float redden) {
            this.beautyLevel = beautyLevel;
            this.whiten = whiten;
            this.redden = redden;
        }

        @Override
        public String toString() {
            return "FaceBeauty{" + beautyLevel + "," + whiten + "," + redden + "}";
        }
    }

    private CAMERA_FACING_ID cameraFacingId = CAMERA_FACING_ID.CAMERA_FACING_BACK;
    private boolean continuousFocus;
    private String focusMode;
    private boolean recordingHint = true;
    private int resetTouchFocusDelayMs = 3000;
    private boolean builtInFaceBeauty;
    private FaceBeautySetting faceBeautySetting;
    private VIDEO_FILTER_TYPE videoFilter = VIDEO_FILTER_TYPE.VIDEO_FILTER_NONE;
    private PREVIEW_SIZE_LEVEL sizeLevel = PREVIEW_SIZE_LEVEL.SMALL;
    private PREVIEW_SIZE_RATIO sizeRatio = PREVIEW_SIZE_RATIO.RATIO_16_9;
    private boolean captureCameraFrameOnly;

    /** whether the stand-in device has a camera of this facing (a back and a front one) */
    public static boolean hasCameraFacing(CAMERA_FACING_ID facing) {
        // Answered from the two fixed cameras in this stub; the SDK checks the phone's cameras
        // instead.
        return CameraDevice.find(facing) != null;
    }

    /** an android.hardware.Camera.CameraInfo facing: CAMERA_FACING_FRONT picks the front camera, else the back one */
    public CameraStreamingSetting setCameraId(int cameraId) {
        this.cameraFacingId = cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? CAMERA_FACING_ID.CAMERA_FACING_FRONT : CAMERA_FACING_ID.CAMERA_FACING_BACK;
        return this;
    }

    public CameraStreamingSetting setCameraFacingId(CAMERA_FACING_ID facing) {
        this.cameraFacingId = facing;
        return this;
    }

    public CAMERA_FACING_ID getCameraFacingId() {
        return cameraFacingId;
    }

    public CameraStreamingSetting setContinuousFocusModeEnabled(boolean enabled) {
        this.continuousFocus = enabled;
        return this;
    }

    public CameraStreamingSetting setFocusMode(String focusMode) {
        this.focusMode = focusMode;
        return this;
    }

    public CameraStreamingSetting setRecordingHint(boolean hint) {
        this.recordingHint = hint;
        return this;
    }

    public CameraStreamingSetting setResetTouchFocusDelayInMs(int delayMs) {
        this.resetTouchFocusDelayMs = delayMs;
        return this;
    }

    int getResetTouchFocusDelayInMs() {
        return resetTouchFocusDelayMs;
    }

    public CameraStreamingSetting setBuiltInFaceBeautyEnabled(boolean enabled) {
        this.builtInFaceBeauty = enabled;
        return this;
    }

    public CameraStreamingSetting setFaceBeautySetting(FaceBeautySetting setting) {
        this.faceBeautySetting = setting;
        return this;
    }

    FaceBeautySetting getFaceBeautySetting() {
        return faceBeautySetting;
    }

    public CameraStreamingSetting setVideoFilter(VIDEO_FILTER_TYPE filter) {
        this.videoFilter = filter;
        return this;
    }

    VIDEO_FILTER_TYPE getVideoFilter() {
        return videoFilter;
    }

    public CameraStreamingSetting setCameraPrvSizeLevel(PREVIEW_SIZE_LEVEL level) {
        this.sizeLevel = level;
        return this;
    }

    public CameraStreamingSetting setCameraPrvSizeRatio(PREVIEW_SIZE_RATIO ratio) {
        this.sizeRatio = ratio;
        return this;
    }

    /** frames handed to the preview callback are the camera's own, without the filter applied */
    public CameraStreamingSetting setCaptureCameraFrameOnly(boolean only) {
        this.captureCameraFrameOnly = only;
        return this;
    }

    /** the camera preview size, landscape as the sensor gives it: SMALL 16:9 is 640x360 */
    public int getCameraPreviewWidth() {
        // Fixed whatever level and ratio are set, unlike the SDK, which picks a preview size the
        // camera supports.
        return 640;
    }

    public int getCameraPreviewHeight() {
        return 360;
    }

    /** degrees the preview is turned for a screen held upright; 0 when the device has no such camera */
    public int getCameraDisplayOrientation() {
        CameraDevice camera = CameraDevice.find(cameraFacingId);
        return camera == null ? 0 : camera.displayOrientation();
    }

    @Override
    public String toString() {
        return "CameraStreamingSetting{facing=" + cameraFacingId + ",size=" + sizeLevel + "/" + sizeRatio
                + ",continuousFocus=" + continuousFocus + ",focusMode=" + focusMode + ",recordingHint=" + recordingHint
                + ",beauty=" + builtInFaceBeauty + "/" + faceBeautySetting + ",filter=" + videoFilter
                + ",cameraFrameOnly=" + captureCameraFrameOnly + "}";
    }
}
