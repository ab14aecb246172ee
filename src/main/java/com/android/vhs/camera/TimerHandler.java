package com.android.vhs.camera;

import android.os.Handler;
import android.os.Message;
import android.view.View;

/**
 * Drives the recording clock. Each message adds the time since the last tick to recordedMillis,
 * updates the minutes and seconds display and the blinking dot, then stops at the limit or
 * reschedules itself 100 ms later.
 */
class TimerHandler extends Handler {
	final RecordingActivity owner;
	
	TimerHandler(RecordingActivity owner) {
		this.owner = owner;
	}
	
	@Override
	public void handleMessage(Message message) {
		long now = System.currentTimeMillis();
		long delta = now - this.owner.recordStartMillis;
		// Moving the start mark to now makes the next tick add only the new gap, so no time is
		// counted twice.
		this.owner.recordStartMillis = now;
		this.owner.recordedMillis += delta;
		long totalSeconds = this.owner.recordedMillis / 1000;
		owner.showElapsedTime(totalSeconds / 60, totalSeconds % 60);
		// The dot shows in the second half of each second: 1700 ms gives 700, which is above 500,
		// so it is visible.
		owner.recordingPoint.setVisibility((this.owner.recordedMillis % 1000 > 500) ? View.VISIBLE : View.INVISIBLE);

		// 180200 ms is three minutes plus 200 ms; a tick reaching 180250 stops recording instead
		// of rescheduling.
		if (this.owner.recordedMillis >= 180200) {
			owner.stopRecording();
		} else {
			this.owner.timerHandler.sendEmptyMessageDelayed(0, 100);
		}
	}
}
