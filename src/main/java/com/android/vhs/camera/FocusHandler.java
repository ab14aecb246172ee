/*
 * Restores default focus after tap-to-focus. Message 0, queued by the controller two seconds after
 * each autofocus, reapplies the default focus mode and clears the focus areas, but only while
 * preview runs and no focus is in progress. The controller is held weakly, and the handler binds
 * to the Looper of the thread that builds it.
 */
package com.android.vhs.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class FocusHandler extends Handler {
   private WeakReference controllerRef;

   FocusHandler(CameraController controller) {
      this.controllerRef = new WeakReference(controller);
   }

   @Override
   public void handleMessage(Message message) {
      super.handleMessage(message);
      CameraController controller = (CameraController)this.controllerRef.get();

      if (controller != null) {
         if (message.what == 0 && controller.previewing && controller.camera != null && !controller.autoFocusing) {
            Camera.Parameters parameters = controller.camera.getParameters();
            controller.applyFocusMode(parameters);
            parameters.setFocusAreas(null);
            controller.camera.setParameters(parameters);
         }
      }
   }
}
