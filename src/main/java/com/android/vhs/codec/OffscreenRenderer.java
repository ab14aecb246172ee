/*
 * Renders video frames offscreen. The constructor creates an EGL10 pbuffer context sharing objects
 * with RecordedVideo's legacy context, makes it current, and binds a SurfaceTexture to the
 * EglRenderTarget texture. A producer draws into getSurface. onFrameAvailable raises a flag under
 * frameLock; awaitFrame waits for it and latches the image, and drawFrame renders it. The
 * constructor makes the context current only on its own thread, so awaitFrame and drawFrame must
 * run there.
 */
package com.android.vhs.codec;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.view.Surface;

import com.android.vhs.media.EglRenderTarget;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class OffscreenRenderer implements SurfaceTexture.OnFrameAvailableListener
{
  private EglRenderTarget renderer;

  private Surface surface;
  private SurfaceTexture surfaceTexture;

  /**
   * Guarded by frameLock: set by the listener thread and cleared by awaitFrame.
   */
  private boolean frameAvailable;

  private EGLDisplay eglDisplay = EGL10.EGL_NO_DISPLAY;
  private EGLContext eglContext = EGL10.EGL_NO_CONTEXT;
  private EGLSurface eglSurface = EGL10.EGL_NO_SURFACE;
  private EGL10 egl;

  private int width;
  private int height;
  
  private Object frameLock = new Object();

  /**
   * getLegacyContext throws IllegalArgumentException when Features.supportsModernEgl() is true, so
   * construction fails in that case.
   */
  public OffscreenRenderer(int width, int height, int orientation, boolean flipVideo, RecordedVideo recordedVideo, RenderContext rc)
  {
    if (width <= 0 || height <= 0)
      throw new IllegalArgumentException();

    egl = (EGL10) EGLContext.getEGL();
    
    this.width = width;
    this.height = height;

    initEgl(recordedVideo.getLegacyContext());
    
    // Must precede setupRenderer, so the renderer and its texture are set up with this context
    // current.
    makeCurrent();

    setupRenderer(width, height, orientation, flipVideo, rc);
  }

  private void setupRenderer(int width, int height, int orientation, boolean flip, RenderContext rc)
  {
    this.renderer = new EglRenderTarget(width, height, orientation, flip, rc);

    this.renderer.setup();

    this.surfaceTexture = new SurfaceTexture(renderer.getTextureId());
    this.surfaceTexture.setOnFrameAvailableListener(this);

    this.surface = new Surface(surfaceTexture);
  }

  private void checkEglError(String msg)
  {
    int error;
    if ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS)
    {
      throw new RuntimeException(msg + ": EGL error: 0x"
          + Integer.toHexString(error));
    }
  }

  /**
   * Passing the recording context lets GL objects be shared between the two contexts; null becomes
   * EGL_NO_CONTEXT, meaning no sharing.
   */
  private void initEgl(EGLContext old)
  {
    if (old == null)
      old = EGL10.EGL_NO_CONTEXT;

    eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

    if (eglDisplay == EGL10.EGL_NO_DISPLAY)
      throw new RuntimeException("unable to get EGL14 display");

    int[] version = new int[2];
    if (!egl.eglInitialize(eglDisplay, version))
    {
      eglDisplay = null;
      throw new RuntimeException("unable to initialize EGL14");
    }

    // Asks only for 8-bit red, ES2 and pbuffer support; only the first matching config is kept.
    int[] attribList = { EGL10.EGL_RED_SIZE, 8,
        EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
        EGL10.EGL_NONE };

    EGLConfig[] configs = new EGLConfig[1];

    int[] numConfigs = new int[1];

    if (!egl.eglChooseConfig(eglDisplay, attribList, configs, configs.length,
        numConfigs))
    {
      throw new RuntimeException(
          "unable to find RGB888+recordable ES2 EGL config");
    }

    int[] attrib_list = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };

    eglContext = egl.eglCreateContext(eglDisplay, configs[0], old, attrib_list);

    checkEglError("eglCreateContext");
    if (eglContext == null)
      throw new RuntimeException("null context");

    // The pbuffer takes the stored width and height, which is why the constructor assigns them
    // before calling initEgl.
    int[] surfaceAttribs = { EGL10.EGL_WIDTH, width, EGL10.EGL_HEIGHT, height,
        EGL10.EGL_NONE };

    eglSurface = egl.eglCreatePbufferSurface(eglDisplay, configs[0],
        surfaceAttribs);

    checkEglError("eglCreatePbufferSurface");
    if (eglSurface == null)
      throw new RuntimeException("surface was null");
    
  }

  /**
   * Destroys the EGL surface and context and terminates the display, then releases the Surface and
   * SurfaceTexture; the EGL fields return to their sentinel values.
   */
  public void release()
  {
    if (eglDisplay != EGL10.EGL_NO_DISPLAY)
    {
      egl.eglDestroySurface(eglDisplay, eglSurface);
      egl.eglDestroyContext(eglDisplay, eglContext);

      egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
      egl.eglTerminate(eglDisplay);
    }

    eglDisplay = EGL10.EGL_NO_DISPLAY;
    eglContext = EGL10.EGL_NO_CONTEXT;
    eglSurface = EGL10.EGL_NO_SURFACE;

    this.surface.release();
    this.surfaceTexture.release();
    this.renderer = null;
    this.surface = null;
    this.surfaceTexture = null;
    
  }

  public void drawFrame(long nsecs)
  {
    this.renderer.drawFrame(nsecs);
  }
  
  public void makeCurrent()
  {
    if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext))
      throw new RuntimeException("eglMakeCurrent failed");
  }
  
  public Surface getSurface()
  {
    return surface;
  }
  
  /**
   * Waits for the producer's next frame, then latches it into the texture. updateTexImage acts on
   * the GL context current on the calling thread, so this context must be current there.
   */
  public void awaitFrame()
  {
    synchronized (frameLock)
    {
      while (!frameAvailable)
      {
        try
        {
          // Any wake-up that still finds no frame, whether after 15 s or earlier, throws instead
          // of looping again.
          frameLock.wait(15 * 1000);
          if (!frameAvailable)
          {
            throw new RuntimeException("frame wait timed out");
          }
        }
        catch (InterruptedException ie)
        {
          throw new RuntimeException(ie);
        }
      }
      // Consumes the frame, so the next onFrameAvailable is accepted.
      frameAvailable = false;
    }
    
    renderer.checkGlError("before updateTexImage");
    
    surfaceTexture.updateTexImage();
  }
  
  /**
   * Runs on the thread SurfaceTexture delivers callbacks on. A second frame arriving before
   * awaitFrame consumed the first throws, because only the newest would be latched.
   */
  @Override
  public void onFrameAvailable(SurfaceTexture st)
  {
    synchronized (frameLock)
    {
      if (frameAvailable)
      {
        throw new RuntimeException("mFrameAvailable already set, frame could be dropped");
      }
      frameAvailable = true;
      frameLock.notifyAll();
    }
  }
  
}
