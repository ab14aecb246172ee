/*
 * Forwards the outcome of a cloud load to a recording activity held only weakly, and drops the
 * result once the activity has been collected or reports itself disabled.
 */
package com.android.vhs.camera;

import java.io.File;
import java.lang.ref.WeakReference;

class ActivityVideoCallback implements CloudLoadCallback {

	/**
	 * A weak reference, so a pending load does not on its own keep the activity reachable.
	 */
	private WeakReference activityRef;

	ActivityVideoCallback(RecordingActivity activity) {
		activityRef = new WeakReference(activity);
	}

	@Override
	public void onSuccess(File file) {
		RecordingActivity activity = (RecordingActivity) activityRef.get();
		if (activity != null && !activity.isActivityDisabled()) {
			activity.onFileSaved(file);
		}
	}

	@Override
	public void onFailure(Exception e) {
		RecordingActivity activity = (RecordingActivity) activityRef.get();
		if (activity != null && !activity.isActivityDisabled()) {
			activity.onDownloadFailed(e);
		}
	}
}
