/*
 * Carries preview events to the activity on this handler's thread: the start of the preview, a new
 * surface texture to attach, and the flash switch state. Messages are dropped once the weakly held
 * activity is gone, and an unknown code throws.
 */
package com.android.vhs.camera;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class PreviewHandler extends Handler {
	private WeakReference activityRef;

	PreviewHandler(RecordingActivity activity) {
		this.activityRef = new WeakReference(activity);
	}

	public void sendStartPreview() {
		sendEmptyMessage(0);
	}

	public void sendSurfaceTexture(SurfaceTexture surfaceTexture) {
		sendMessage(obtainMessage(1, surfaceTexture));
	}

	public void sendFlashState(boolean enabled) {
		// The boolean is boxed into obj here and unboxed again in handleMessage.
		sendMessage(obtainMessage(2, enabled));
	}

	@Override
	public void handleMessage(Message msg) {
		RecordingActivity activity = (RecordingActivity) activityRef.get();
		if (activity != null) {
			switch (msg.what) {
				case 0:
					activity.onPreviewStarted();
					break;
				case 1:
					activity.attachPreviewTexture((SurfaceTexture) msg.obj);
					break;
				case 2:
					activity.setFlashSwitchEnabled((boolean) msg.obj);
					break;
				default:
					throw new RuntimeException("Unknown message");
			}
			super.handleMessage(msg);
		}
	}

}
