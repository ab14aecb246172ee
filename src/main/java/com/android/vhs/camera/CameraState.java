/*
 * The capture screen's modes; the activity saves and restores the current one across instance
 * state.
 */
package com.android.vhs.camera;

public enum CameraState {
	camera, gallery, processing, downloading, recording, finished
}
