/*
 * Runnable that pushes the rotation captured at construction into the shared render geometry when
 * it runs.
 */
package com.android.vhs.camera;

class ApplyRotationTask implements Runnable {
	final RecordingActivity activity;
	final int rotation;


	ApplyRotationTask(RecordingActivity activity, int rotation) {
		this.activity = activity;
		this.rotation = rotation;
	}

	@Override
	public void run() {
		RenderGeometry.getInstance().setRotationDegrees(rotation);
	}

}
