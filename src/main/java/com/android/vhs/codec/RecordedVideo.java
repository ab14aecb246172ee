/*
 * Snapshots the EGL context current on the calling thread so another renderer can share it.
 * capture picks the EGL14 or EGL10 API, and each getter refuses the other kind based on
 * Features.supportsModernEgl().
 */
package com.android.vhs.codec;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.os.Build;

import com.android.vhs.Features;

import javax.microedition.khronos.egl.EGL10;

public class RecordedVideo
{
  private EGLContext modernContext;
  private javax.microedition.khronos.egl.EGLContext legacyContext;

  /**
   * Private, so capture is the only way to obtain an instance.
   */
  private RecordedVideo()
  {
    
  }

  public static RecordedVideo capture()
  {
    RecordedVideo ret = new RecordedVideo();

    if (Features.supportsModernEgl() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
    {
      // Returns EGL_NO_CONTEXT if the calling thread has no current context.
      ret.modernContext = EGL14.eglGetCurrentContext();
    }
    else
    {
      EGL10 egl = (EGL10) javax.microedition.khronos.egl.EGLContext.getEGL();
      ret.legacyContext = egl.eglGetCurrentContext();
    }
    return ret;
  }
  
  public EGLContext getModernContext()
  {
    if (!Features.supportsModernEgl())
      throw new IllegalArgumentException("modern context doesn't support on current api");
    return modernContext;
  }
  
  public javax.microedition.khronos.egl.EGLContext getLegacyContext()
  {
    if (Features.supportsModernEgl())
      throw new IllegalArgumentException("old kat context doesn't support on current api");
    return legacyContext;
  }
}
