/*
 * Forwards every click on its view to the activity's onCamerasSwitchClicked, ignoring the view,
 * and holds the activity strongly.
 */
package com.android.vhs.camera;

import android.view.View;

/**
 * Routes cameras-switch taps to the recording activity.
 */
class PauseClickListener implements View.OnClickListener {
    final RecordingActivity_ activity;

    PauseClickListener(RecordingActivity_ activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.onCamerasSwitchClicked();
    }
}
