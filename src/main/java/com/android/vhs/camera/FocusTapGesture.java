/*
 * Maps taps on the camera preview to camera actions. A single tap focuses at the touched point,
 * truncated to ints. A double tap switches cameras only while the switch button is enabled, and
 * the tap is reported as consumed either way.
 */
package com.android.vhs.camera;

import android.view.MotionEvent;

class FocusTapGesture extends TapGestureDetector {

	final RecordingActivity activity;

	FocusTapGesture(RecordingActivity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	void onSingleTap(MotionEvent event) {
		activity.cameraController.focusAt((int) event.getX(), (int) event.getY(), activity, activity.cameraTextureView);
	}

	@Override
	public boolean onDoubleTap(MotionEvent event) {
		if (activity.camerasSwitchButton.isEnabled()) {
			activity.switchCamera();
		}
		return true;
	}

}
