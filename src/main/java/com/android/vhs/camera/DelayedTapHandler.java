/*
 * Handles the delayed message 0 that the tap detector posts on a first press: if a still release
 * has been recorded by then, it reports a single tap and clears that release.
 */
package com.android.vhs.camera;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class DelayedTapHandler extends Handler {
	final TapGestureDetector detector;

	DelayedTapHandler(TapGestureDetector detector, Looper looper) {
		super(looper);
		this.detector = detector;
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
			case 0:
				if (detector.lastUpEvent != null) {
					detector.onSingleTap(detector.lastUpEvent);
					detector.lastUpEvent = null;
				}
				break;
		}
	}
}
