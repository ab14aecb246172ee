/*
 * Extends the recording activity to wire up its dependencies, views, broadcast receivers and saved
 * state, and moves selected calls onto the right thread. muxAndSave and finishEncoding run the
 * parent's work on the background executor. onFileSaved, onDownloadFailed and showDownloadDialog
 * post the parent's work to the main looper, so calls from any thread end up on the UI thread.
 * During onCreate, dependencies and saved state are set before the parent's onCreate runs. Each
 * setContentView then triggers onViewChanged, which binds views and listeners.
 */
package com.android.vhs.camera;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.android.vhs.DeviceHelper;
import com.android.vhs.core.DisplayHelper;
import com.android.vhs.core.VideoInfo;
import com.android.vhs.prefs.PreferencesStore;
import com.shadiosta.vhsEditor.R;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.io.File;

public final class RecordingActivity_ extends RecordingActivity implements HasViews, OnViewChangedListener {
  /**
   * Collects the view-change listeners registered during onCreate and is notified after every
   * setContentView.
   */
  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  /**
   * Gets its action in setupActivity, just before registration.
   */
  private final IntentFilter alertFilter = new IntentFilter();

  private final BroadcastReceiver alertReceiver = new AlertReceiver(this);

  private final IntentFilter prefsFilter = new IntentFilter();

  private final BroadcastReceiver prefsReceiver = new RecordingReceiver(this);

  /**
   * Handler on the main looper; the three callbacks at the end of the class use it to reach the UI
   * thread from whatever thread calls them.
   */
  private Handler mainHandler = new Handler(Looper.getMainLooper());

  @Override
  public void muxAndSave() {
    // Runs the parent's muxing on the background executor instead of the calling thread, so the
    // caller returns at once.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
      @Override
      public void execute() {
        try {
          RecordingActivity_.super.muxAndSave();
        } catch (Throwable e) {
          // A failure on the worker thread is handed to the default uncaught-exception handler
          // rather than being swallowed here.
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }

      }
    });
  }

  @Override
  public void finishEncoding() {
    // Same pattern as muxAndSave: the parent's encoding shutdown runs on the background executor,
    // and its failures go to the default handler.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
      @Override
      public void execute() {
        try {
          RecordingActivity_.super.finishEncoding();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }

      }
    });
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Installs this activity's notifier for the length of onCreate so registrations in
    // setupActivity land on it, then puts back whichever notifier was current before.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
    // Dependencies and restored state are set before the parent's onCreate runs, so they are
    // already there when it does.
    this.setupActivity(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  private void setupActivity(Bundle savedInstanceState) {
    // The two preference objects are built fresh for each activity; the other dependencies come
    // from each class's getInstance.
    this.videoPreferences = new VideoPreferences(this);
    this.prefs = new PreferencesStore(this);
    // Registers this activity with the notifier that onCreate installed, so onViewChanged runs
    // after each setContentView.
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    // The window service lookup, cast to WindowManager.
    this.windowManager = (WindowManager) this.getSystemService("window");
    this.deviceHelper = DeviceHelper.getInstance(this);
    this.cameraController = CameraInstance.getInstance(this);
    this.cloudDownloader = CloudDownloader.getInstance(this);
    this.displayHelper = DisplayHelper.getInstance(this);
    // On a first launch the bundle is null, and every restored field keeps its default.
    this.restoreState(savedInstanceState);
    // Android requires requestWindowFeature before any content is set, so it has to come before
    // the parent's onCreate.
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.alertFilter.addAction("com.android.vhs.api.DeviceService.ACTION_ALERT_RECEIVED");
    // Local broadcasts reach only receivers in this process; both receivers are unregistered in
    // onDestroy.
    LocalBroadcastManager.getInstance(this).registerReceiver(this.alertReceiver, this.alertFilter);
    this.prefsFilter.addAction("com.android.vhs.api.DeviceService.ACTION_PREFS_UPDATE_FINISHED");
    LocalBroadcastManager.getInstance(this).registerReceiver(this.prefsReceiver, this.prefsFilter);
  }

  private void restoreState(Bundle savedInstanceState) {
    // Keys must match those written in onSaveInstanceState; a missing key yields null, 0 or false,
    // depending on the getter.
    if (savedInstanceState != null) {
      this.filePath = savedInstanceState.getString("filePath");
      this.videoInfo = (VideoInfo) savedInstanceState.getSerializable("videoInfo");
      this.frontCameraZoom = savedInstanceState.getInt("frontCameraZoom");
      this.backCameraZoom = savedInstanceState.getInt("backCameraZoom");
      this.flashOnModeBack = savedInstanceState.getBoolean("flashOnModeBack");
      this.camerasSwitchEnabled = savedInstanceState.getBoolean("camerasSwitchEnabled");
      this.flashOnModeFront = savedInstanceState.getBoolean("flashOnModeFront");
      this.shareUri = savedInstanceState.getParcelable("shareUri");
      this.backCamera = savedInstanceState.getBoolean("backCamera");
      // Read back through Serializable, matching the putSerializable call used when saving.
      this.captureState = (CameraState) savedInstanceState.getSerializable("state");
      this.hasImmersiveExperience = savedInstanceState.getBoolean("hasImmersiveExperience");
      this.downloadUri = savedInstanceState.getParcelable("downloadUri");
      this.flashSwitchEnabled = savedInstanceState.getBoolean("flashSwitchEnabled");
      this.activityDisabled = savedInstanceState.getBoolean("activityDisabled");
      this.previousHandledOrientation = savedInstanceState.getInt("previousHandledOrientation");
      this.orientationLocked = savedInstanceState.getBoolean("orientationLocked");
    }
  }

  @Override
  public void onDestroy() {
    // Pairs with the registrations in setupActivity; without it the local broadcast manager would
    // keep the alert receiver, and through it this activity, reachable.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(this.alertReceiver);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(this.prefsReceiver);
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back-key handling for SDK levels below ECLAIR, where onBackPressed was not dispatched
    // automatically.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
      this.onBackPressed();
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    // Parent state is saved first; every field written below is read back under the same key by
    // restoreState.
    super.onSaveInstanceState(bundle);
    bundle.putString("filePath", this.filePath);
    bundle.putSerializable("videoInfo", this.videoInfo);
    bundle.putInt("frontCameraZoom", this.frontCameraZoom);
    bundle.putInt("backCameraZoom", this.backCameraZoom);
    bundle.putBoolean("flashOnModeBack", this.flashOnModeBack);
    bundle.putBoolean("camerasSwitchEnabled", this.camerasSwitchEnabled);
    bundle.putBoolean("flashOnModeFront", this.flashOnModeFront);
    bundle.putParcelable("shareUri", this.shareUri);
    bundle.putBoolean("backCamera", this.backCamera);
    // Java serializes an enum by its name, so the saved state survives process recreation.
    bundle.putSerializable("state", this.captureState);
    bundle.putBoolean("hasImmersiveExperience", this.hasImmersiveExperience);
    bundle.putParcelable("downloadUri", this.downloadUri);
    bundle.putBoolean("flashSwitchEnabled", this.flashSwitchEnabled);
    bundle.putBoolean("activityDisabled", this.activityDisabled);
    bundle.putInt("previousHandledOrientation", this.previousHandledOrientation);
    bundle.putBoolean("orientationLocked", this.orientationLocked);
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    // Each setContentView overload notifies listeners only after the parent has set the content,
    // so lookups in onViewChanged can find the views.
    this.onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    this.onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    this.onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Unchecked cast to the caller's expected type; a wrong type shows up as a ClassCastException
    // where the result is assigned.
    return (T) findViewById(id);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    // Views missing from the current layout come back null, so each listener below is attached
    // only when its view exists.
    this.camerasContainer = hasViews.internalFindViewById(R.id.cameras_container);
    this.shareContainer = hasViews.internalFindViewById(R.id.share_container);
    this.recordingPoint = hasViews.internalFindViewById(R.id.recording_point);
    this.switchesContainer = hasViews.internalFindViewById(R.id.switches_container);
    this.importFromGalleryButton = hasViews.internalFindViewById(R.id.import_from_gallery);
    this.captureButton = hasViews.internalFindViewById(R.id.camera_capture_button);
    this.recordingTimeView = hasViews.internalFindViewById(R.id.recording_time);
    this.cameraPlaceholder = hasViews.internalFindViewById(R.id.camera_placeholder);
    this.bottomButtonsContainer = hasViews.internalFindViewById(R.id.bottom_buttons_container);
    this.videoTextureView = hasViews.internalFindViewById(R.id.video_texture);
    this.cameraTextureView = hasViews.internalFindViewById(R.id.camera_texture);
    this.praiseView = hasViews.internalFindViewById(R.id.praise);
    this.flashSwitchButton = hasViews.internalFindViewById(R.id.flash_switch);
    this.frontFlashView = hasViews.internalFindViewById(R.id.front_flash);
    this.plusView = hasViews.internalFindViewById(R.id.plus);
    this.shotsButton = hasViews.internalFindViewById(R.id.shots_button);
    this.processingProgress = hasViews.internalFindViewById(R.id.processing_progress);
    this.cameraReverseIndicator = hasViews.internalFindViewById(R.id.camera_reverse_indicator);
    this.minusView = hasViews.internalFindViewById(R.id.minus);
    this.videoContainer = hasViews.internalFindViewById(R.id.video_container);
    this.camerasSwitchButton = hasViews.internalFindViewById(R.id.cameras_switch);
    this.container = hasViews.internalFindViewById(R.id.container);
    this.cameraRecLabel = hasViews.internalFindViewById(R.id.camera_rec_label);
    this.recordingIndicator = hasViews.internalFindViewById(R.id.recording_indicator);
    this.zoomSeekBar = hasViews.internalFindViewById(R.id.zoom_value);
    this.zoomContainer = hasViews.internalFindViewById(R.id.zoom_container);
    this.veil = hasViews.internalFindViewById(R.id.veil);
    // Each click listener gets this activity so its handler can call back into it.
    if (this.importFromGalleryButton != null) {
      this.importFromGalleryButton.setOnClickListener(new ShutterClickListener(this));
    }

    if (this.camerasSwitchButton != null) {
      this.camerasSwitchButton.setOnClickListener(new PauseClickListener(this));
    }

    // The share and new-video views are looked up locally because only their listeners are kept,
    // not the views.
    View share = hasViews.internalFindViewById(R.id.share);
    if (share != null) {
      share.setOnClickListener(new ResumeClickListener(this));
    }

    if (this.shareContainer != null) {
      this.shareContainer.setOnClickListener(new FlashClickListener(this));
    }

    if (this.flashSwitchButton != null) {
      this.flashSwitchButton.setOnClickListener(new SettingsClickListener(this));
    }

    View newVideo = hasViews.internalFindViewById(R.id.new_video);
    if (newVideo != null) {
      newVideo.setOnClickListener(new SwitchCameraClickListener(this));
    }

    if (this.captureButton != null) {
      this.captureButton.setOnClickListener(new ZoomClickListener(this));
    }

    if (this.shotsButton != null) {
      this.shotsButton.setOnClickListener(new ShotButtonListener(this));
    }

    // Runs last, after every view field and listener is bound.
    this.setupViews();
  }

  @Override
  public void onFileSaved(final File file) {
    // Posted to the main looper so the parent's handler runs on the UI thread, whichever thread
    // the load callback used.
    this.mainHandler.post(new Runnable() {
      public void run() {
        RecordingActivity_.super.onFileSaved(file);
      }
    });
  }

  @Override
  public void onDownloadFailed(final Exception e) {
    // Posted the same way as onFileSaved; the exception is captured as final for the runnable.
    this.mainHandler.post(new Runnable() {
      public void run() {
        RecordingActivity_.super.onDownloadFailed(e);
      }
    });
  }

  @Override
  public void showDownloadDialog() {
    // Posting also defers the dialog until the main thread's current message finishes, even when
    // this is already called on the main thread.
    this.mainHandler.post(new Runnable() {
      public void run() {
        RecordingActivity_.super.showDownloadDialog();
      }
    });
  }
}
