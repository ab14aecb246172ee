/*
 * Forwards seek bar progress to the activity's zoom level. The last value is cached in
 * zoomProgress, so an unchanged progress does not reapply the zoom. fromUser is ignored, so
 * programmatic setProgress calls, such as ScaleListener's, also apply the zoom.
 */
package com.android.vhs.camera;

import android.widget.SeekBar;

class ZoomSeekBarListener implements SeekBar.OnSeekBarChangeListener {
	final RecordingActivity owner;
	
	ZoomSeekBarListener(RecordingActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (owner.zoomProgress != progress) {
			owner.zoomProgress = progress;
			owner.setZoomLevel(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// unused
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// unused
	}

}
