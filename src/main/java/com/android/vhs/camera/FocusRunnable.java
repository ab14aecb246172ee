/*
 * A Runnable that, when run, switches the owning activity into fullscreen mode.
 */
package com.android.vhs.camera;

class FocusRunnable implements Runnable {
	final RecordingActivity owner;

	FocusRunnable(RecordingActivity owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		this.owner.setFullscreen(true);
	}

}
