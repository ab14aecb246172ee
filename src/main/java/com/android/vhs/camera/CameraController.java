/*
 * Drives one Android camera for preview, tap-to-focus, zoom, torch and time-limited video
 * recording through MediaRecorder. Calls are expected in this order: open() gets the camera,
 * openPreview() sets sizes, focus, zoom and torch, startPreview() attaches a texture,
 * startRecording() and stopRecording() wrap a take, and release() ends it. While recording, the
 * camera is unlocked for the recorder, and releaseRecorder() locks it again. The recorder starts
 * and stops with the system stream muted through VolumeHandler. Autofocus state is shared with
 * FocusHandler, which restores the default focus mode two seconds after each focus ends.
 */
package com.android.vhs.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.android.vhs.effect.GlViewHolder;
import com.android.vhs.media.MediaUtils;
import com.android.vhs.util.CameraHolder;
import com.android.vhs.util.CameraUtils;
import com.shadiosta.vhsEditor.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CameraController implements Camera.AutoFocusCallback {
   private final Context appContext;
   /**
    * True from a triggered autofocus until onAutoFocus or a cancel; FocusHandler reads it so it
    * does not reset focus while one is running.
    */
   boolean autoFocusing;
   /**
    * Set by CameraInstance.init; VolumeHandler uses it to mute and restore the system stream.
    */
   AudioManager audioManager;
   Camera camera;
   /**
    * -1 until open() or setFrontCamera() resolves it through CameraHolder; used for profiles,
    * orientation hints and display rotation.
    */
   private int cameraId;
   private CameraHolder cameraHolder;
   /**
    * Last zoom index applied by setZoom, so a repeat with the same result skips setParameters;
    * openPreview resets it to 0.
    */
   private int currentZoom;
   /**
    * Tried in this order by getCamcorderProfile and the first one the camera has wins, so 480p is
    * taken before any higher quality.
    */
   final int[] PROFILE_QUALITIES = new int[]{CamcorderProfile.QUALITY_480P, CamcorderProfile.QUALITY_720P,
         CamcorderProfile.QUALITY_1080P, CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_CIF,
         CamcorderProfile.QUALITY_QCIF, CamcorderProfile.QUALITY_LOW};
   public static String TAG = "ShotsCamera";
   /**
    * Weakly held; when it is set and still reachable, CameraErrorCallback forwards errors to it
    * instead of releasing the camera.
    */
   WeakReference errorCallbackRef;
   private FocusHandler focusHandler;
   private boolean hdVideo;
   private final MediaRecorder.OnInfoListener infoListener = new RecorderInfoListener(this);
   private boolean torchSupported;
   /**
    * Set by CameraInstance.init; setupRecorder stores each recording's camera side and orientation
    * hint here.
    */
   VideoPreferences preferences;
   boolean previewing;
   /**
    * The view passed to openPreview, held weakly; release() compares its argument against it.
    */
   WeakReference previewViewRef;
   /**
    * Assigned only here, so every recording is written to this same path.
    */
   private File outputFile;
   MaxDurationListener maxDurationListener;
   MediaRecorder recorder;
   /**
    * Value from setRotation, or -1 to follow the device rotation.
    */
   private int userRotation;
   private boolean useFrontCamera;

   /**
    * Built on the main looper, so the delayed volume restore runs on the main thread.
    */
   private VolumeHandler volumeHandler;

   CameraController(Context context) {
      this.previewViewRef = new WeakReference(null);
      this.cameraId = -1;
      this.userRotation = -1;
      this.outputFile = MediaUtils.tempVideoFile();
      this.currentZoom = 0;
      this.volumeHandler = new VolumeHandler(this, Looper.getMainLooper());
      this.appContext = context.getApplicationContext();
      this.cameraHolder = CameraHolder.getInstance(context);
      this.focusHandler = new FocusHandler(this);
      this.useFrontCamera = true;
   }

   /**
    * Maps a percentage to a zoom index with integer division, e.g. max zoom 30 at 33% gives 990 /
    * 100 = 9; returns 0 when params are null or zoom is unsupported.
    */
   private int calculateZoom(Camera.Parameters params, int zoomPercent) {
      return params != null && params.isZoomSupported()?params.getMaxZoom() * zoomPercent / 100:0;
   }

   private void configureParameters(int zoomPercent, boolean turnOnTorch) {
      // Preview is stopped first because the preview size changes below, which the Camera API
      // requires with preview off; startPreview must run again afterwards.
      if(this.previewing) {
         this.previewing = false;
         this.camera.stopPreview();
      }

      Camera.Parameters parameters = this.camera.getParameters();
      // 960x720 is used only when both a 960x720 video size and a 960x720 preview size exist;
      // otherwise 640x480 is set without a support check.
      this.hdVideo = this.supportsHdVideo(parameters);
      if(this.hdVideo && this.supportsHdPreview(parameters)) {
         parameters.setPreviewSize(960, 720);
         this.chooseBestPictureSize(parameters, 960, 720);
      } else {
         parameters.setPreviewSize(640, 480);
         this.chooseBestPictureSize(parameters, 640, 480);
      }

      this.applyFocusMode(parameters);
      if(parameters.isZoomSupported()) {
         parameters.setZoom(this.calculateZoom(parameters, zoomPercent));
      }

      List modes = parameters.getSupportedFlashModes();
      // Cached for isTorchSupported and setTorch, which read it without querying the camera.
      this.torchSupported = modes != null && modes.contains("torch");
      if(turnOnTorch && this.torchSupported) {
         parameters.setFlashMode("torch");
      }

      this.camera.setParameters(parameters);
   }

   /**
    * Takes an exact match of the preview size; otherwise the narrowest size with the same aspect
    * ratio, compared by cross-multiplying. For a 640x480 preview with 1280x960 and 800x600
    * offered, both are 4:3 and 800x600 wins. With no match the picture size is left as it was.
    */
   private void chooseBestPictureSize(Camera.Parameters parameters, int previewWidth, int previewHeight) {
      List sizes = parameters.getSupportedPictureSizes();
      if(sizes == null) {
         sizes = parameters.getSupportedPreviewSizes();
      }

      Camera.Size bestSize = null;
      Camera.Size equalRatioSize = null;
      Iterator iterator = sizes.iterator();

      while(iterator.hasNext()) {
         Camera.Size size = (Camera.Size)iterator.next();
         if(size.width == previewWidth && size.height == previewHeight) {
            bestSize = size;
            break;
         }

         if(size.width * previewHeight == size.height * previewWidth && (equalRatioSize == null || equalRatioSize.width > size.width)) {
            equalRatioSize = size;
         }
      }

      Camera.Size chosenSize = bestSize != null ? bestSize : equalRatioSize;
      if(chosenSize != null) {
         parameters.setPictureSize(chosenSize.width, chosenSize.height);
      }

   }

   /**
    * Pending restores (message 1) are dropped first so an earlier delayed restore cannot unmute
    * during this call; the restore is queued 1 s later even when target throws, and the exception
    * still reaches the caller.
    */
   private void runWithSoundMuted(Runnable target) {
      this.volumeHandler.removeMessages(1);
      this.volumeHandler.muteStream();

      try {
         target.run();
      } finally {
         this.volumeHandler.sendEmptyMessageDelayed(1, 1000L);
      }

   }

   /**
    * Returns false and changes nothing when no camera is open. The camera is unlocked before
    * setupRecorder hands it to MediaRecorder; if prepare fails, releaseRecorder frees the recorder
    * and relocks the camera.
    */
   private boolean prepareRecorder(MaxDurationListener listener, int maxDuration) {
      boolean status = false;
      if(this.camera != null) {
         status = true;
         this.camera.unlock();
         // 640x480 at 1843200 bits per second; setupRecorder applies these after the profile, so
         // they replace its size and bit rate.
         this.setupRecorder(640, 480, 1843200, maxDuration);
         this.maxDurationListener = listener;

         try {
            this.recorder.prepare();
         } catch (Exception e) {
            e.printStackTrace();
            this.releaseRecorder();
            status = false;
         }
      }

      return status;
   }

   /**
    * Keeps the first range and moves to a later one only if its minimum is not lower and its
    * maximum is strictly higher, so list order matters. For [15000,15000], [15000,30000],
    * [30000,30000] it picks [15000,30000], since the last maximum is not higher. Returns null for
    * an empty list.
    */
   private int[] chooseFpsRange(Camera.Parameters params) {
      List ranges = params.getSupportedPreviewFpsRange();
      int[] chosenRange = null;
      Iterator iterator = ranges.iterator();

      while(iterator.hasNext()) {
         int[] range = (int[]) iterator.next();
         if(chosenRange == null || range[0] >= chosenRange[0] && range[1] > chosenRange[1]) {
            chosenRange = range;
         }
      }

      return chosenRange;
   }

   /**
    * True if any reported video size is exactly 960x720; preview sizes stand in when video sizes
    * are not reported separately.
    */
   private boolean supportsHdVideo(Camera.Parameters params) {
      List sizes = params.getSupportedVideoSizes();
      if(sizes == null) {
         sizes = params.getSupportedPreviewSizes();
      }

      boolean supported = false;

      Camera.Size size;
      for(Iterator iterator = sizes.iterator(); iterator.hasNext(); supported = supported || size.width == 960 && size.height == 720) {
         size = (Camera.Size)iterator.next();
      }

      return supported;
   }

   private boolean supportsHdPreview(Camera.Parameters params) {
      List sizes = params.getSupportedPreviewSizes();
      boolean supported = false;

      Camera.Size size;
      for(Iterator iterator = sizes.iterator(); iterator.hasNext(); supported = supported || size.width == 960 && size.height == 720) {
         size = (Camera.Size)iterator.next();
      }

      return supported;
   }

   /**
    * Prefers continuous-picture, else the mode CameraUtils reports as default, leaving the mode
    * unchanged when that is empty; FocusHandler also calls this to undo tap-to-focus.
    */
   final void applyFocusMode(Camera.Parameters params) {
      if(CameraUtils.isFocusModeSupported(params, "continuous-picture")) {
         params.setFocusMode("continuous-picture");
      } else {
         String mode = CameraUtils.getDefaultFocusMode(params);
         if(!TextUtils.isEmpty(mode)) {
            params.setFocusMode(mode);
         }

      }
   }

   private Camera.ErrorCallback createErrorCallback() {
      return new CameraErrorCallback(this);
   }

   /**
    * The error callback is cleared before release so a late error does not reach
    * CameraErrorCallback for a freed camera; nulling the field lets open() reopen.
    */
   final void releaseCamera() {
      if(this.camera != null) {
         this.camera.setErrorCallback(null);
         this.camera.release();
         this.camera = null;
      }

   }

   /**
    * Skipped while a focus runs, preview is off or no camera is open. The pending focus restore is
    * removed so it cannot clear the focus areas mid-focus; if autoFocus throws, the flag is
    * cleared so a later tap can retry.
    */
   private void triggerAutoFocus() {
      if(!this.autoFocusing && this.previewing && this.camera != null) {
         try {
            this.focusHandler.removeMessages(0);
            this.autoFocusing = true;
            this.camera.autoFocus(this);
         } catch (RuntimeException e) {
            this.autoFocusing = false;
         }
      }

   }

   /**
    * The pending restore is always removed, but the camera is asked to cancel only when a focus is
    * running during preview.
    */
   private void cancelAutoFocus() {
      this.focusHandler.removeMessages(0);
      if(this.autoFocusing && this.previewing && this.camera != null) {
         this.camera.cancelAutoFocus();
         this.autoFocusing = false;
      }

   }

   /**
    * Device rotation becomes its complement, e.g. 90 turns into 270 and 0 stays 0, unless
    * setRotation gave a value, which wins; adjustRotation then adds the camera's own orientation.
    */
   private int getDisplayRotation() {
      int rotation = CameraUtils.getDeviceRotation(this.appContext);
      rotation = (360 - rotation) % 360;
      if(this.userRotation != -1) {
         rotation = this.userRotation;
      }

      return this.adjustRotation(rotation);
   }

   /**
    * Returns the camcorder profile for the first quality in PROFILE_QUALITIES that the current
    * camera has, or null when it has none.
    */
   private CamcorderProfile getCamcorderProfile() {
      CamcorderProfile profile = null;
      int[] qualities = this.PROFILE_QUALITIES;

      boolean profileFound = false;
       int quality;
       for(int i = 0;i < qualities.length && !profileFound;i++){
           quality = qualities[i];
           if (CamcorderProfile.hasProfile(this.cameraId, quality)) {
               profileFound = true;
               profile = CamcorderProfile.get(this.cameraId, quality);
           }
       }

      return profile;
   }

   /**
    * Does nothing without a recorder; relocking returns the camera to this app after the recorder
    * used it.
    */
   private void releaseRecorder() {
      if(this.recorder != null) {
         this.recorder.release();
         this.recorder = null;
         if(this.camera != null) {
            this.camera.lock();
         }
      }

   }

   /**
    * Acts only during preview, and skips setParameters when the computed index equals the last one
    * applied.
    */
   public void setZoom(int zoomPercent) {
      if(this.camera != null && this.previewing) {
         Camera.Parameters parameters = this.camera.getParameters();
         int zoomValue = this.calculateZoom(parameters, zoomPercent);
         if(parameters.isZoomSupported() && this.currentZoom != zoomValue) {
            parameters.setZoom(zoomValue);
            this.camera.setParameters(parameters);
            this.currentZoom = zoomValue;
         }
      }

   }

   /**
    * Builds and configures a recorder only when none exists; a reused one only has its output file
    * and orientation set again. Sources are set before setProfile, as MediaRecorder requires, and
    * the size and bit rate after it replace the profile's values.
    */
   void setupRecorder(int width, int height, int bitRate, int maxDuration) {
      if(this.recorder == null) {
         this.recorder = new MediaRecorder();
         this.recorder.setCamera(this.camera);
         this.recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
         this.recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
         CamcorderProfile profile = this.getCamcorderProfile();
         this.recorder.setProfile(profile);
         this.recorder.setMaxDuration(maxDuration);
         this.recorder.setOnInfoListener(this.infoListener);
         this.recorder.setVideoSize(width, height);
         this.recorder.setVideoEncodingBitRate(bitRate);
      }

      // Anything thrown from here on is logged and swallowed; the caller is not told.
      try {
         this.preferences.isFrontVideo().put(this.useFrontCamera);
         this.recorder.setOutputFile(this.outputFile.getAbsolutePath());
         // An unset rotation (-1) counts as 0 before CameraUtils converts it for this camera; the
         // same hint is saved to preferences.
         int rotation = this.userRotation == -1?0:this.userRotation;
         rotation = CameraUtils.getOrientationHint(rotation, this.cameraId);
         this.preferences.getOrientation().put(rotation);
         this.recorder.setOrientationHint(rotation);
      } catch (Throwable ex) {
         Log.e(TAG, ex.getMessage());
      }
   }

   /**
    * Needs focus-area support and the auto mode. Sets auto mode with one area around the tapped
    * point, sized by a dimension resource and mapped with the activity's rotation, then starts an
    * autofocus; onAutoFocus later queues FocusHandler to restore the default mode.
    */
   public void focusAt(int x, int y, Activity activity, View previewView) {
      if(this.camera != null) {
         Camera.Parameters parameters = this.camera.getParameters();
         List modes = parameters.getSupportedFocusModes();
         boolean autoFocusSupported = modes != null && modes.contains("auto");
         if(parameters.getMaxNumFocusAreas() > 0 && autoFocusSupported) {
            int side = this.appContext.getResources().getDimensionPixelSize(R.dimen.camera_focus_area_side);
            int rotation = CameraUtils.getCameraDisplayOrientation(CameraUtils.getActivityRotation(activity), this.cameraId);
            List focusAreas = Collections.singletonList(CameraUtils.createFocusArea(x, y, previewView, rotation, side));
            parameters.setFocusMode("auto");
            parameters.setFocusAreas(focusAreas);
            if(this.camera != null) {
               this.camera.setParameters(parameters);
               this.triggerAutoFocus();
            }
         }
      }

   }

   /**
    * Applies the range from chooseFpsRange, then attaches the texture and starts preview. If any
    * step throws, it retries only the attach and start; a second failure is logged and previewing
    * stays false.
    */
   public void startPreview(SurfaceTexture surfaceTexture) {
      if(this.camera != null) {
          try {
              Camera.Parameters params = this.camera.getParameters();
              int[] fpsRange = this.chooseFpsRange(params);
              if (fpsRange != null) {
                  params.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
                  this.camera.setParameters(params);
              }

              this.camera.setPreviewTexture(surfaceTexture);
              this.camera.startPreview();
              this.previewing = true;
          }catch (Exception e){
              try {
                  this.camera.setPreviewTexture(surfaceTexture);
                  this.camera.startPreview();
                  this.previewing = true;
              }catch (Exception e2){
                  Log.e(TAG, e2.getMessage());
              }
          }
      }

   }

   public void setErrorCallback(Camera.ErrorCallback callback) {
      this.errorCallbackRef = new WeakReference(callback);
   }

   /**
    * Acts only when the given view is the one stored by openPreview, or that view is gone or
    * unset, so another view cannot close this preview. cancelAutoFocus runs before previewing is
    * cleared because it only cancels while previewing is true.
    */
   public void release(View view) {
      View previewView = (View)this.previewViewRef.get();
      Log.d(TAG, new StringBuilder().append("release; camera: ").append(this.camera == null?"null":"not null").append("; surfaces equality: ").append(previewView == view || previewView == null).toString());
      if(this.camera != null && (previewView == view || previewView == null)) {
         this.cancelAutoFocus();
         this.previewing = false;
         this.camera.stopPreview();
         this.camera.setPreviewCallback(null);
         this.releaseCamera();
      }

   }

   /**
    * Needs open() first; with no camera it only resets the zoom cache. Stores the view for
    * release(), reconfigures parameters, which stops any running preview, and passes the display
    * rotation to the view holder when one is given.
    */
   public synchronized void openPreview(GlViewHolder viewHolder, View previewView, int zoomPercent, boolean turnOnTorch) {
      this.currentZoom = 0;
      if(this.camera != null) {
         this.previewViewRef = new WeakReference(previewView);
         this.configureParameters(zoomPercent, turnOnTorch);
         if(viewHolder != null) {
            int rotation = this.getDisplayRotation();
            viewHolder.setCameraRotation(this.camera, rotation, this.useFrontCamera, false);
         }

      }
   }

   /**
    * Does nothing until configureParameters has found torch support.
    */
   public void setTorch(boolean turnOnTorch) {
      if(this.camera != null && this.isTorchSupported()) {
         Camera.Parameters parameters = this.camera.getParameters();
         parameters.setFlashMode(turnOnTorch?"torch":"off");
         this.camera.setParameters(parameters);
      }

   }

   /**
    * Returns true at once when a camera is already open; the error callback and camera id are set
    * only after a successful open.
    */
   public boolean open() {
      boolean cameraOpened = true;
      if (this.camera == null) {
         this.camera = this.cameraHolder.openCamera(this.useFrontCamera);
         if (this.camera == null) {
            cameraOpened = false;
         } else {
            this.camera.setErrorCallback(this.createErrorCallback());
            this.cameraId = this.cameraHolder.getCameraId(this.useFrontCamera);
         }
      }
      return cameraOpened;
   }

   /**
    * If preparation fails the recorder is released again and false is returned; otherwise the
    * recorder starts with the system stream muted, and an exception from start reaches the caller.
    */
   boolean startRecording(MaxDurationListener listener) {
      // Three minutes.
      int maxDuration = 180000;
      boolean recording = this.prepareRecorder(listener, maxDuration);
      if(recording) {
         this.runWithSoundMuted(new StartRecordingTask(this));
      } else {
         this.releaseRecorder();
      }

      return recording;
   }

   /**
    * Java's remainder keeps the value within (-360, 360), e.g. 450 becomes 90 and -90 stays -90;
    * -1 is read elsewhere as unset.
    */
   public void setRotation(int rotation) {
      this.userRotation = rotation % 360;
   }

   /**
    * Only records the side and its id; an open camera keeps running until it is released and
    * open() runs again.
    */
   public void setFrontCamera(boolean isFrontCamera) {
      this.useFrontCamera = isFrontCamera;
      this.cameraId = this.cameraHolder.getCameraId(isFrontCamera);
   }

   public boolean isTorchSupported() {
      return this.torchSupported;
   }

   /**
    * Adds the camera's orientation at display rotation 0 and wraps, e.g. 90 plus 270 gives 0.
    */
   public int adjustRotation(int value) {
      return (CameraUtils.getCameraDisplayOrientation(0, this.cameraId) + value) % 360;
   }

   public boolean isFrontCamera() {
      return this.useFrontCamera;
   }

   public boolean isZoomSupported() {
      return this.camera != null && this.camera.getParameters().isZoomSupported();
   }

   /**
    * Returns true when there is no recorder. A RuntimeException from stop, which MediaRecorder
    * throws when nothing valid was recorded, makes the result false; the recorder is released and
    * the camera relocked either way.
    */
   boolean stopRecording() {
      AtomicBoolean result = new AtomicBoolean(true);
      if (this.recorder != null) {
         this.recorder.setOnErrorListener(null);

         try {
            this.runWithSoundMuted(new StopRecordingTask(this));
         } catch (RuntimeException ex) {
            result.set(false);
         }

         this.releaseRecorder();
      }

      return result.get();
   }

   /**
    * Runs whether or not focus succeeded; it queues the focus restore for 2 s later and allows new
    * focus requests.
    */
   @Override
   public void onAutoFocus(boolean value, Camera camera) {
      focusHandler.sendEmptyMessageDelayed(0, 2000L);
      autoFocusing = false;
   }
}
