/*
 * Forwards every click on its view to the activity's onFlashSwitchClicked, ignoring the view, and
 * holds the activity strongly.
 */
package com.android.vhs.camera;

import android.view.View;

/**
 * Routes flash-switch taps to the recording activity.
 */
class SettingsClickListener implements View.OnClickListener {
    final RecordingActivity_ activity;

    SettingsClickListener(RecordingActivity_ activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.onFlashSwitchClicked();
    }
}
