package com.android.vhs.camera;

import android.view.View;

/**
 * Routes capture button taps to the recording activity.
 */
class ZoomClickListener implements View.OnClickListener {
    final RecordingActivity_ activity;

    ZoomClickListener(RecordingActivity_ activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.onCaptureClicked();
    }
}
