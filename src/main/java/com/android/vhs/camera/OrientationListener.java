/*
 * Snaps the raw device orientation to the nearest multiple of 90 degrees and passes it to the
 * activity, skipping unknown readings.
 */
package com.android.vhs.camera;

import android.content.Context;
import android.view.OrientationEventListener;

import java.lang.ref.WeakReference;

class OrientationListener extends OrientationEventListener {
	WeakReference activityRef;

	public OrientationListener(Context context) {
		super(context);
		if (context instanceof RecordingActivity) {
			this.activityRef = new WeakReference(context);
		}
	}

	@Override
	public void onOrientationChanged(int orientation) {
		RecordingActivity activity = (RecordingActivity) activityRef.get();
		if (orientation != ORIENTATION_UNKNOWN && activity != null) {
			// Adding 45 rounds to the nearest quarter turn: 44 gives 0, 46 gives 90, and 350 gives
			// 395 % 360 = 35, then 0.
			int snapOrientation = ((orientation + 45) % 360) / 90 * 90;
			activity.onOrientationChanged(snapOrientation);
		}
	}
}
