/*
 * Forwards every broadcast to the activity's onBroadcastReceived, ignoring the context and the
 * intent's contents, and holds the activity strongly.
 */
package com.android.vhs.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class RecordingReceiver extends BroadcastReceiver {
    final RecordingActivity_ activity;

    RecordingReceiver(RecordingActivity_ activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.onBroadcastReceived();
    }
}
