/*
 * Tells single taps from double taps in a touch stream. A press starts a doubleTapTimeout wait
 * through the delayed handler. A release within 15 pixels of the press on each axis is kept as
 * lastUpEvent, and if no second press comes in time the handler reports a single tap. A second
 * press sooner than doubleTapTimeout after that release cancels the wait and reports a double tap
 * instead.
 */
package com.android.vhs.camera;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

class TapGestureDetector {
	/**
	 * In milliseconds, compared against MotionEvent event times.
	 */
	final int doubleTapTimeout;
	final int tapMode;
	final RecordingActivity activity;
	MotionEvent lastUpEvent;
	MotionEvent lastDownEvent;
	Handler delayHandler;

	TapGestureDetector(RecordingActivity activity) {
		this.activity = activity;
		this.tapMode = 0;
		this.doubleTapTimeout = 300;
		delayHandler = new DelayedTapHandler(this, Looper.getMainLooper());
	}

	private MotionEvent copyEvent(MotionEvent event) {
		if (event == null) {
			return null;
		}
		// Copies only the times, action, position and meta state, so stored events stay valid
		// after the framework recycles the original.
		return MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(),
				event.getX(), event.getY(), event.getMetaState());
	}

	void onSingleTap(MotionEvent event) {
	}

	boolean onDoubleTap(MotionEvent event) {
		return false;
	}

	boolean handleTouch(MotionEvent ev) {
		boolean handled = false;
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (lastUpEvent != null
						&& ev.getEventTime() - lastUpEvent.getEventTime() < doubleTapTimeout) {
					delayHandler.removeMessages(0);
					onDoubleTap(ev);
					lastDownEvent = null;
				} else {
					lastDownEvent = copyEvent(ev);
					delayHandler.sendEmptyMessageDelayed(0, doubleTapTimeout);
				}
				lastUpEvent = null;
				// Only presses report the event as handled; releases return false.
				handled = true;
				break;
			case MotionEvent.ACTION_UP:
				boolean noMovement;
				if (lastDownEvent != null) {
					noMovement = Math.abs(lastDownEvent.getX() - ev.getX()) < 15.0f
							&& Math.abs(lastDownEvent.getY() - ev.getY()) < 15.0f;
				} else {
					noMovement = false;
				}
				if (noMovement) {
					lastUpEvent = ev;
				} else {
					lastUpEvent = null;
				}
				lastUpEvent = copyEvent(lastUpEvent);
				break;
		}
		return handled;
	}
}
