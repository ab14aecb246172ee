/*
 * A Runnable whose only work is calling the owning activity's muxAndSave.
 */
package com.android.vhs.camera;

class MuxCompleteListener implements Runnable {
	final RecordingActivity owner;

	MuxCompleteListener(RecordingActivity owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		this.owner.muxAndSave();
	}

}
