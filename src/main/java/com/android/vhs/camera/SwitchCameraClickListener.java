/*
 * Forwards every click on its view to the activity's onNewVideoClicked, ignoring the view, and
 * holds the activity strongly.
 */
package com.android.vhs.camera;

import android.view.View;

/**
 * Routes new-video taps to the recording activity.
 */
class SwitchCameraClickListener implements View.OnClickListener {
    final RecordingActivity_ activity;

    SwitchCameraClickListener(RecordingActivity_ activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.onNewVideoClicked();
    }
}
