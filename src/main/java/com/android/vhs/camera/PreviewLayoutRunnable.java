/*
 * A Runnable that swaps the activity's visible surface. It hides videoTextureView with GONE, which
 * also frees its layout space, and shows cameraTextureView.
 */
package com.android.vhs.camera;

import android.view.View;

class PreviewLayoutRunnable implements Runnable {
	final RecordingActivity owner;
	
	PreviewLayoutRunnable(RecordingActivity owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		this.owner.videoTextureView.setVisibility(View.GONE);
		this.owner.cameraTextureView.setVisibility(View.VISIBLE);
	}

}
