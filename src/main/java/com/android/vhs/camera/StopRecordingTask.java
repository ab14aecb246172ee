/*
 * Stops the controller's recorder; stopRecording runs it muted and catches its RuntimeException.
 */
package com.android.vhs.camera;

class StopRecordingTask implements Runnable {
   final CameraController controller;

   StopRecordingTask(CameraController controller) {
      this.controller = controller;
   }

   @Override
   public void run() {
      this.controller.recorder.stop();
   }
}
