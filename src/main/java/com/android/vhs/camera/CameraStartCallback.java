/*
 * Implements MaxDurationListener by stopping the owning activity's recording once the maximum
 * duration is reached.
 */
package com.android.vhs.camera;

class CameraStartCallback implements MaxDurationListener {
	final RecordingActivity owner;
	
	CameraStartCallback(RecordingActivity owner) {
		this.owner = owner;
	}
	
	@Override
	public void onMaxDuration() {
		this.owner.stopRecording();
	}

}
