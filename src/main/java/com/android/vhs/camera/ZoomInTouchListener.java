/*
 * A repeating touch listener that zooms the activity in once on a tap and again on each repeat
 * while held.
 */
package com.android.vhs.camera;

import com.android.vhs.ui.RepeatTouchListener;

class ZoomInTouchListener extends RepeatTouchListener {
	final RecordingActivity owner;
	
	ZoomInTouchListener(RecordingActivity owner) {
		this.owner = owner;
	}
	
	@Override
	protected void onClick() {
		this.owner.zoomIn();
	}
	
	@Override
	protected void onRepeat() {
		this.owner.zoomIn();
	}

}
