/*
 * Wraps the private "VideoPrefs" shared preferences with two fields: orientation, default 0, and
 * frontVideo, default false. setupRecorder writes both for each recording.
 */
package com.android.vhs.camera;

import android.content.Context;

import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.IntPrefField;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;

public final class VideoPreferences extends SharedPreferencesHelper {
   public VideoPreferences(Context context) {
      super(context.getSharedPreferences("VideoPrefs", Context.MODE_PRIVATE));
   }

   public IntPrefField getOrientation() {
      return this.intField("orientation", 0);
   }

   public BooleanPrefField isFrontVideo() {
      return this.booleanField("frontVideo", false);
   }
}
