/*
 * Called by the recorder info listener when a recording hits its length limit.
 */
package com.android.vhs.camera;

public interface MaxDurationListener {
   void onMaxDuration();
}
