/*
 * Touch listener that first lets the view's touch delegate claim a press, and otherwise feeds each
 * event to both the scale detector and the tap detector.
 */
package com.android.vhs.camera;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TouchDelegate;
import android.view.View;

class ViewTouchListener implements View.OnTouchListener {
	final RecordingActivity activity;
	final ScaleGestureDetector scaleDetector;
	final TapGestureDetector gestureDetector;

	ViewTouchListener(RecordingActivity activity, ScaleGestureDetector scaleGestureDetector,
					  TapGestureDetector tapDetector) {
		this.activity = activity;
		this.scaleDetector = scaleGestureDetector;
		this.gestureDetector = tapDetector;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		TouchDelegate touchDelegate = v.getTouchDelegate();
		// Only ACTION_DOWN is offered to the delegate; later events in the same gesture skip it
		// and go to the detectors.
		boolean delegated = event.getAction() == MotionEvent.ACTION_DOWN
				&& touchDelegate != null
				&& touchDelegate.onTouchEvent(event);
		if (!delegated) {
			boolean scaling = scaleDetector.onTouchEvent(event);
			boolean pressing = gestureDetector.handleTouch(event);
			// Both detectors have already been called before their results are combined, so
			// neither misses an event.
			return scaling | pressing;
		} else {
			// A delegated press returns false and leaves the event unconsumed by this listener.
			return false;
		}
	}
}
