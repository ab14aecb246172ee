/*
 * Forwards every click on its view to the activity's onImportFromGalleryClicked, ignoring the
 * view, and holds the activity strongly.
 */
package com.android.vhs.camera;

import android.view.View;

/**
 * Routes import-from-gallery taps to the recording activity.
 */
class ShutterClickListener implements View.OnClickListener {
    final RecordingActivity_ activity;

    ShutterClickListener(RecordingActivity_ activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.onImportFromGalleryClicked();
    }
}
