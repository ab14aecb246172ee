/*
 * Provides one process-wide controller built on the application context. The first getInstance
 * call constructs it and fills in the preferences and audio manager that recording and muting
 * need, with the AndroidAnnotations view-change notifier set to null during construction and put
 * back afterwards.
 */
package com.android.vhs.camera;

import android.content.Context;
import android.media.AudioManager;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CameraInstance extends CameraController {
   private static CameraInstance instance;
   private Context context;

   private CameraInstance(Context context) {
      super(context);
      this.context = context;
   }

   public static CameraInstance getInstance(Context context) {
      if(instance == null) {
         OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(null);
         instance = new CameraInstance(context.getApplicationContext());
         instance.init();
         OnViewChangedNotifier.replaceNotifier(previous);
      }

      return instance;
   }

   private void init() {
      this.preferences = new VideoPreferences(this.context);
      this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
   }
}
