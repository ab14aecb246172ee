/*
 * Button clicks run the same steps as cancelling: stop the pending download for the activity's
 * download URI, dismiss the dialog and reset to camera mode.
 */
package com.android.vhs.camera;

import android.content.DialogInterface;

class DialogOkListener implements DialogInterface.OnClickListener {
	final RecordingActivity activity;

	DialogOkListener(RecordingActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.cloudDownloader.cancelLoad(activity.downloadUri);
		dialog.dismiss();
		activity.resetToCamera();
	}
}
