/*
 * Forwards every click on its view to the activity's onShareClicked, ignoring the view, and holds
 * the activity strongly.
 */
package com.android.vhs.camera;

import android.view.View;

/**
 * Routes share taps to the recording activity.
 */
class ResumeClickListener implements View.OnClickListener {
    final RecordingActivity_ activity;

    ResumeClickListener(RecordingActivity_ activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.onShareClicked();
    }
}
