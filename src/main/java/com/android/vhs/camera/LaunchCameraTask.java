/*
 * Runnable that starts the camera only if the activity is still in camera mode when it runs, so a
 * mode change before then skips it.
 */
package com.android.vhs.camera;

import android.util.Log;

class LaunchCameraTask implements Runnable {
	final RecordingActivity activity;

	LaunchCameraTask(RecordingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		Log.d(RecordingActivity.TAG, "launch camera from onResume");
		if (activity.captureState == CameraState.camera) {
			activity.initCamera();
		}
	}
}
