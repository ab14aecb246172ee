package com.android.vhs.camera;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Mutes stream 1 during recorder start or stop and restores the saved volume on any message.
 */
class VolumeHandler extends Handler {
   final CameraController controller;
   boolean muted;
   int savedVolume;

   VolumeHandler(CameraController controller, Looper looper) {
      super(looper);
      this.muted = false;
      this.savedVolume = 0;
      this.controller = controller;
   }

   @Override
   public void handleMessage(Message message) {
      if(this.muted) {
         this.controller.audioManager.setStreamVolume(1, this.savedVolume, 0);
         this.muted = false;
      }

   }

   public void muteStream() {
      // Only in ringer mode 2 and at a nonzero volume; otherwise nothing is changed or restored.
      if(!this.muted && this.controller.audioManager.getRingerMode() == 2) {
         this.savedVolume = this.controller.audioManager.getStreamVolume(1);
         if(this.savedVolume != 0) {
            this.muted = true;
            this.controller.audioManager.setStreamVolume(1, 0, 0);
         }
      }

   }
}
