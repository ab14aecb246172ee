/*
 * Starts the controller's prepared recorder; startRecording runs it with the system stream muted.
 */
package com.android.vhs.camera;

class StartRecordingTask implements Runnable {
   final CameraController controller;

   StartRecordingTask(CameraController controller) {
      this.controller = controller;
   }

   @Override
   public void run() {
      this.controller.recorder.start();
   }
}
