/*
 * Logs each camera error, then hands it to the controller's external callback when one is set and
 * still reachable. Otherwise it calls release() with the stored preview view, which matches
 * itself, so an open camera is stopped and freed.
 */
package com.android.vhs.camera;

import android.hardware.Camera;
import android.util.Log;
import android.view.View;

class CameraErrorCallback implements Camera.ErrorCallback {
    final CameraController controller;

    CameraErrorCallback(CameraController controller) {
        this.controller = controller;
    }

    @Override
    public void onError(int errorCode, Camera camera) {
        Log.w(CameraController.TAG, "Camera error : " + errorCode);
        Camera.ErrorCallback external = (Camera.ErrorCallback) controller.errorCallbackRef.get();
        if (external != null) {
            external.onError(errorCode, camera);
        } else if (controller.previewViewRef != null) {
            controller.release((View) controller.previewViewRef.get());
        } else {
            controller.releaseCamera();
        }
    }
}
