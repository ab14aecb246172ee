package com.android.vhs.camera;

import android.content.Context;

/**
 * Video settings stored in the private "VideoPrefs" file.
 */
public final class VideoPreferences extends c.a.a.b.i {
   public VideoPreferences(Context context) {
      super(context.getSharedPreferences("VideoPrefs", Context.MODE_PRIVATE));
   }

   public c.a.a.b.f getOrientation() {
      return this.a("orientation", 0);
   }

   /**
    * Defaults to false until a recording stores it.
    */
   public c.a.a.b.d isFrontVideo() {
      return this.a("frontVideo", false);
   }
}
