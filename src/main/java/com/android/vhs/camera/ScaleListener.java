/*
 * Maps pinch gestures onto the activity's zoom SeekBar. Each pinch seeds currentScale from the
 * bar's progress, multiplies it by every scale factor, clamps it to 1 through 3 and writes it back
 * as progress.
 */
package com.android.vhs.camera;

import android.view.ScaleGestureDetector;

class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
	final RecordingActivity owner;
	final float maxScale;
	final float minScale;
	float currentScale; // Keep track of current scale
	
	ScaleListener(RecordingActivity owner) {
		this.owner = owner;
		
		this.maxScale = 3;
		this.minScale = 1;
	}
	
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		currentScale *= detector.getScaleFactor();
		
		// Don't let the object get too small or too large.
		currentScale = Math.max(minScale, Math.min(currentScale, maxScale));
		
		// Linear map from the 1 to 3 range onto 0 to max: with max 100 and scale 2, progress is
		// 100 * 1 / 2 = 50.
		int progress = (int) (owner.zoomSeekBar.getMax() * (currentScale - minScale) / (maxScale - minScale));
		owner.zoomSeekBar.setProgress(progress);

		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// The float difference makes the whole expression float, so the progress divided by max
		// does not truncate: progress 50 of 100 gives 1 + 2 * 50 / 100 = 2.
		currentScale = minScale + (maxScale - minScale) * owner.zoomSeekBar.getProgress() / owner.zoomSeekBar.getMax();
		// Returning false while the bar is disabled makes the detector ignore the rest of this
		// pinch.
		return owner.zoomSeekBar.isEnabled();
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		
	}

}
