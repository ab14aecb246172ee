/*
 * A dialog click listener that holds a RuntimeException and throws it from onClick. Whichever
 * button is pressed, the click ends with that exception propagating out of the dialog callback.
 */
package com.android.vhs.camera;

import android.content.DialogInterface;

class IncompatibleDeviceListener implements DialogInterface.OnClickListener {
	final RecordingActivity owner;
	final RuntimeException error;
	
	IncompatibleDeviceListener(RecordingActivity owner, RuntimeException error) {
		this.owner = owner;
		this.error = error;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		throw this.error; // rethrow, die
	}

}
