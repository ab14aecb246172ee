/*
 * Lazily creates one shared helper on first request, and reports whether the device has more than
 * one camera.
 */
package com.android.vhs;

import android.content.Context;
import android.hardware.Camera;

public class DeviceHelper {
    private static DeviceHelper instance;

    public static DeviceHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceHelper();
        }
        return instance;
    }

    /**
     * Whether there is a second camera to switch to.
     */
    public boolean hasTwoCameras() {
        // True for two or more cameras; false for one or none.
        return Camera.getNumberOfCameras() > 1;
    }
}
