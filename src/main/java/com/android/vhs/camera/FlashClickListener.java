/*
 * Forwards every click on its view to the activity's onShareContainerClicked, ignoring the view,
 * and keeps a strong reference to the activity.
 */
package com.android.vhs.camera;

import android.view.View;

/**
 * Routes share-container taps to the recording activity.
 */
class FlashClickListener implements View.OnClickListener {
    final RecordingActivity_ activity;

    FlashClickListener(RecordingActivity_ activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.onShareContainerClicked();
    }
}
