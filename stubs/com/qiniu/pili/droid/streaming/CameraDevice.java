// Stands in for Qiniu's PLDroidMediaStreaming SDK (com.qiniu.pili.droid.streaming): the phone's
// cameras as the stand-in device has them (a back camera with a torch and a front camera).
package com.qiniu.pili.droid.streaming;

final class CameraDevice {

    /**
     * Fixed cameras, mounting angles, torches and zoom limits; the SDK reads these from the
     * phone's cameras.
     */
    static final CameraDevice BACK = new CameraDevice(0, CameraStreamingSetting.CAMERA_FACING_ID.CAMERA_FACING_BACK, 90, true, 30);
    static final CameraDevice FRONT = new CameraDevice(1, CameraStreamingSetting.CAMERA_FACING_ID.CAMERA_FACING_FRONT, 270, false, 10);

    private static final CameraDevice[] ALL = {BACK, FRONT};

    final int id;
    final CameraStreamingSetting.CAMERA_FACING_ID facing;
    /** how the sensor is mounted, degrees clockwise */
    final int orientation;
    final boolean hasTorch;
    final int maxZoom;

    private CameraDevice(int id, CameraStreamingSetting.CAMERA_FACING_ID facing, int orientation, boolean hasTorch, int maxZoom) {
        this.id = id;
        this.facing = facing;
        this.orientation = orientation;
        this.hasTorch = hasTorch;
        this.maxZoom = maxZoom;
    }

    /** the camera with this facing, or null when the device has none */
    static CameraDevice find(CameraStreamingSetting.CAMERA_FACING_ID facing) {
        for (CameraDevice c : ALL) {
            if (c.facing == facing) {
                return c;
            }
        }
        return null;
    }

    /** the other camera, or this one when there is no other */
    CameraDevice next() {
        for (int i = 0; i < ALL.length; i++) {
            if (ALL[i] == this) {
                return ALL[(i + 1) % ALL.length];
            }
        }
        return this;
    }

    /** the preview's display rotation for a screen held upright (rotation 0), front camera mirrored */
    int displayOrientation() {
        if (facing == CameraStreamingSetting.CAMERA_FACING_ID.CAMERA_FACING_FRONT) {
            return (360 - orientation % 360) % 360;
        }
        return (orientation + 360) % 360;
    }
}
