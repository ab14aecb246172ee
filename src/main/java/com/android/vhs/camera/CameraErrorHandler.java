/*
 * Camera error callback that recovers from any reported error, whatever its code, by releasing,
 * preparing and then restarting the camera through the activity.
 */
package com.android.vhs.camera;

import android.hardware.Camera;

class CameraErrorHandler implements Camera.ErrorCallback {
	final RecordingActivity activity;

	CameraErrorHandler(RecordingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onError(int error, Camera camera) {
		activity.releaseCamera();
		activity.prepareCamera();
		activity.startCamera();
	}
}
