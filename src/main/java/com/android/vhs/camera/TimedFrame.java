/*
 * One queued clock event: its time and whether it marks a frame.
 */
package com.android.vhs.camera;

class TimedFrame {
   boolean isFrame;
   long timestamp;

   TimedFrame(long timestamp, boolean isFrame) {
      this.timestamp = timestamp;
      this.isFrame = isFrame;
   }
}
