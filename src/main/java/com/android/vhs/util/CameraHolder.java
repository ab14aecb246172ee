package com.android.vhs.util;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;

/**
 * Finds and opens the phone's back or front camera.
 */
public class CameraHolder {
    private static CameraHolder instance;

    /**
     * Returns the same instance after the first call; the context is never read.
     */
    public static CameraHolder getInstance(Context context) {
        if (instance == null) {
            instance = new CameraHolder();
        }
        return instance;
    }

    /**
     * Returns null when the phone has no camera facing that way or the camera can't be opened.
     */
    public Camera openCamera(boolean front) {
        int cameraId = getCameraId(front);
        if (cameraId == -1) {
            return null;
        }
        try {
            // The caller owns the returned Camera and has to release it; Camera.open throws while
            // another user holds it.
            return Camera.open(cameraId);
        } catch (RuntimeException e) {
            // Thrown when the camera is in use or disabled.
            return null;
        }
    }

    /**
     * The id of the first camera facing that way, or -1 when there is none.
     */
    public int getCameraId(boolean front) {
        int facing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Returns the lowest matching id, so a second camera facing the same way is never picked.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Manufacturer and model, e.g. "samsung SM-G930F"; sent to the API as the device.
     */
    public String getDeviceDescription() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
