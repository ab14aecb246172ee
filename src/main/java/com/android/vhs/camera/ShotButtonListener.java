package com.android.vhs.camera;

import android.view.View;

class ShotButtonListener implements View.OnClickListener {
	private final RecordingActivity_ activity;

	ShotButtonListener(RecordingActivity_ activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.openReferralLink();
	}
}
