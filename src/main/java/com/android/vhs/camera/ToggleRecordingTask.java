/*
 * Runs around a camera switch: it shows the reverse indicator and disables zoom. When not
 * recording it resets both zoom levels. While recording it drops to camera state so the buttons
 * refresh, restarts the recording clock and goes back to recording. Either way it stamps the
 * switch time.
 */
package com.android.vhs.camera;

import android.view.View;

class ToggleRecordingTask implements Runnable {
	final RecordingActivity activity;

	ToggleRecordingTask(RecordingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.cameraReverseIndicator.setVisibility(View.VISIBLE);
		activity.setZoomEnabled(false);
		if (activity.captureState != CameraState.recording) {
			activity.backCameraZoom = activity.frontCameraZoom = 0;
			activity.refreshButtons();
		} else {
			activity.captureState = CameraState.camera;
			activity.refreshButtons();
			// Restart the recording timer after the camera switch
			activity.recordStartMillis = System.currentTimeMillis();
			activity.captureState = CameraState.recording;
		}
		activity.lastSwitchTime = System.currentTimeMillis();
	}
}
