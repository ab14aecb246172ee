/*
 * A repeating touch listener that zooms the activity out once on a tap and again on each repeat
 * while held.
 */
package com.android.vhs.camera;

import com.android.vhs.ui.RepeatTouchListener;

class ZoomOutTouchListener extends RepeatTouchListener {
	final RecordingActivity owner;
	
	ZoomOutTouchListener(RecordingActivity owner) {
		this.owner = owner;
	}
	
	@Override
	protected void onClick() {
		this.owner.zoomOut();
	}

	@Override
	protected void onRepeat() {
		this.owner.zoomOut();
	}

}
