/*
 * Moves work from other threads onto this handler's thread as numbered messages: each send method
 * posts one code, and handleMessage sends it on to the matching activity call. The activity is
 * held weakly, so messages that arrive after it has been collected are dropped without effect. The
 * zoom level travels in arg1, while the recorded video and the error travel in obj.
 */
package com.android.vhs.camera;

import android.os.Handler;
import android.os.Message;

import com.android.vhs.codec.RecordedVideo;

import java.lang.ref.WeakReference;

public class CameraMessageHandler extends Handler {

	/**
	 * Weak, so queued messages do not keep the activity reachable.
	 */
	WeakReference activityRef;

	/**
	 * The no-argument Handler constructor binds to the looper of the constructing thread, so that
	 * thread must have one.
	 */
	CameraMessageHandler(RecordingActivity activity) {
		this.activityRef = new WeakReference(activity);
	}

	public void sendFrameAvailable() {
		sendEmptyMessage(1);
	}

	public void sendZoomMessage(int zoom) {
		sendMessage(obtainMessage(3, zoom, 0));
	}

	public void sendResultMessage(RecordedVideo recordedVideo) {
		sendMessage(obtainMessage(0, recordedVideo));
	}

	public void sendErrorMessage(RuntimeException e) {
		sendMessage(obtainMessage(4, e));
	}

	public void sendStopMessage() {
		sendEmptyMessage(2);
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		RecordingActivity activity = (RecordingActivity) activityRef.get();
		if (activity == null) {
			return;
		}
		// Codes: 0 result, 1 frame available, 2 stop, 3 zoom, 4 error. Any other code throws.
		switch (msg.what) {
			case 3:
				activity.setZoomLevel(msg.arg1);
				break;
			case 0:
				activity.processRecordedVideo((RecordedVideo) msg.obj);
				break;
			case 1:
				activity.requestPreviewRender();
				break;
			case 2:
				activity.finishRecording();
				break;
			case 4:
				activity.showIncompatibleDevice((RuntimeException) msg.obj);
				break;
			default:
				throw new RuntimeException("Illegal msg");
		}
	}
}
