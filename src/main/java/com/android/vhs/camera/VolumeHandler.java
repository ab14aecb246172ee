package com.android.vhs.camera;

import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Mutes the system stream during recorder start or stop and restores the saved volume on any message.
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
         this.controller.audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, this.savedVolume, 0);
         this.muted = false;
      }

   }

   public void muteStream() {
      // Only in normal ringer mode and at a nonzero volume; otherwise nothing is changed or restored.
      if(!this.muted && this.controller.audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
         this.savedVolume = this.controller.audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
         if(this.savedVolume != 0) {
            this.muted = true;
            this.controller.audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, 0);
         }
      }

   }
}
