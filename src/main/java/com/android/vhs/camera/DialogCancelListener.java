/*
 * On dialog cancel, this stops the activity's pending cloud load for its current download URI,
 * dismisses the dialog and returns the activity to camera mode.
 */
package com.android.vhs.camera;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnCancelListener {
	final RecordingActivity activity;

	DialogCancelListener(RecordingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.cloudDownloader.cancelLoad(activity.downloadUri);
		dialog.dismiss();
		activity.resetToCamera();
	}
}
