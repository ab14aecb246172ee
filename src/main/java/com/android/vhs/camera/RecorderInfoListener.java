package com.android.vhs.camera;

import android.media.MediaRecorder;

/**
 * Reports only the max-duration-reached info, and only when a listener is set.
 */
class RecorderInfoListener implements MediaRecorder.OnInfoListener {
   final CameraController controller;

   RecorderInfoListener(CameraController controller) {
      this.controller = controller;
   }

   @Override
   public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
      if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED && this.controller.maxDurationListener != null) {
         this.controller.maxDurationListener.onMaxDuration();
      }

   }
}
