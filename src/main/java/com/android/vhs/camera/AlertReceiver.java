/*
 * Broadcast receiver that passes every intent it receives straight to the activity's alert
 * handler; the activity registers it for its alert action.
 */
package com.android.vhs.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class AlertReceiver extends BroadcastReceiver {
	final RecordingActivity_ activity;

	AlertReceiver(RecordingActivity_ activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.onAlertReceived(intent);
	}
}
