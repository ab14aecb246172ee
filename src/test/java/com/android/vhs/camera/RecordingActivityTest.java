/*
 * Each test launches RecordingActivity_ with setup() on the phone that AppStart.registerPhone
 * describes, after clearing the static instance field of CameraInstance and of CloudDownloader.
 * Tests then drive the activity with view clicks, dispatched MotionEvents, direct listener calls
 * and main-looper idling, and check the camera, the recorder, the views and captureState. Preview
 * only starts once glTextureReady hands over a texture, so tests that need zoom, focus or a
 * previewing camera call it first. The gallery tests run a real HttpServer on loopback and poll in
 * real time, since the loader calls back from its own thread.
 */
package com.android.vhs.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.android.vhs.api.DeviceService_;
import com.android.vhs.core.VideoInfo;
import com.android.vhs.media.MediaUtils;
import com.shadiosta.vhsEditor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The camera screen through RecordingActivity_, as the launcher builds it, on a phone with a back
 * camera (zoom up to 30, torch) and a front one (no zoom, no torch), each with a 480p profile.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingActivityTest {
	/**
	 * Kept for pause, resume and recreate; after recreate, activity must be fetched again.
	 */
	private ActivityController<RecordingActivity_> controller;
	private RecordingActivity_ activity;

	@Before
	public void phone() throws Exception {
		// the app's singletons outlive a test in Robolectric's sandbox
		for (Class<?> type : new Class<?>[]{CameraInstance.class, CloudDownloader.class}) {
			// Each class must declare a static field named "instance"; otherwise setup fails with
			// NoSuchFieldException. set(null, null) is allowed because the field is static.
			Field field = type.getDeclaredField("instance");
			field.setAccessible(true);
			field.set(null, null);
		}
		AppStart.registerPhone();
	}

	private void launch() {
		// setup() takes the activity through create, start, post-create, resume and visible, which
		// opens the back camera.
		controller = Robolectric.buildActivity(RecordingActivity_.class).setup();
		activity = controller.get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id) {
		// performClick returns true only when a click listener is attached, so a view without one
		// fails the test. The idle then runs whatever the click posted.
		assertTrue(activity.findViewById(id).performClick());
		idle();
	}

	private Camera.Parameters cameraParams() {
		// Reads the camera open at the time of the call, which changes after a switch or a
		// recreation.
		return activity.cameraController.camera.getParameters();
	}

	/** What the GL thread does once the camera view has its surface: hand its texture on. */
	private void glTextureReady() {
		// Both messages go through the handler; they take effect only when idle() runs them.
		activity.previewHandler.sendSurfaceTexture(new SurfaceTexture(1));
		activity.previewHandler.sendStartPreview();
		idle();
	}

	/** The launcher opens the back camera, starts the device session and shows the camera controls. */
	@Test
	public void opensWithTheBackCamera() {
		launch();
		Camera camera = activity.cameraController.camera;
		assertNotNull(camera);
		assertFalse(activity.cameraController.isFrontCamera());
		// The zoom support comes from the parameters set in registerPhone.
		assertTrue(camera.getParameters().isZoomSupported());
		// getNextStartedService removes the intent it returns.
		Intent service = shadowOf(activity).getNextStartedService();
		assertEquals(DeviceService_.class.getName(), service.getComponent().getClassName());
		assertEquals("submit", service.getAction());
		assertEquals(CameraState.camera, activity.captureState);
		assertTrue(activity.cameraTextureView.isShown());
		assertFalse(activity.cameraPlaceholder.isShown());
		assertTrue(activity.captureButton.isEnabled());
		assertTrue(activity.camerasSwitchButton.isEnabled());
		assertTrue(activity.zoomSeekBar.isEnabled());
		assertTrue(activity.flashSwitchButton.isEnabled());
		assertFalse(activity.shareContainer.isShown());

		// The camera does not preview until a texture arrives.
		glTextureReady();
		assertTrue(shadowOf(camera).isPreviewing());

		// Pausing releases the camera.
		controller.pause();
		assertTrue(shadowOf(camera).isReleased());
	}

	/** Without a camera: the placeholder shows and nothing can be recorded. */
	@Test
	public void noCameraShowsThePlaceholder() {
		// Runs after phone() registered the cameras and before launch, so the activity finds none
		// to open.
		ShadowCamera.clearCameraInfo();
		launch();
		assertNull(activity.cameraController.camera);
		assertTrue(activity.cameraPlaceholder.isShown());
		assertFalse(activity.captureButton.isEnabled());
		assertFalse(activity.camerasSwitchButton.isEnabled());
		assertFalse(activity.flashSwitchButton.isEnabled());
	}

	/** The capture button records with the REC label and the running time; a second tap stops. */
	@Test
	public void recordsAndStops() {
		launch();
		click(R.id.camera_capture_button);
		MediaRecorder recorder = activity.cameraController.recorder;
		ShadowMediaRecorder shadowRecorder = shadowOf(recorder);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowRecorder.getState());
		// 180000 ms is the three-minute limit.
		assertEquals(180000, shadowRecorder.getMaxDuration());
		assertEquals(MediaUtils.tempVideoFile().getAbsolutePath(), shadowRecorder.getOutputPath());
		assertEquals(CameraState.recording, activity.captureState);
		assertTrue(activity.cameraRecLabel.isShown());
		assertFalse(activity.camerasSwitchButton.isEnabled());
		assertEquals(View.INVISIBLE, activity.importFromGalleryButton.getVisibility());

		// the timer reads the wall clock: 2.5 s have passed
		activity.recordStartMillis -= 2500;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("00:02", activity.recordingTimeView.getText().toString());

		click(R.id.camera_capture_button);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowRecorder.getState());
		assertNull(activity.cameraController.recorder);
		assertEquals(CameraState.processing, activity.captureState);
		assertEquals(MediaUtils.tempVideoFile().getAbsolutePath(), activity.filePath);
		// The rotation is the stored orientation, and the back camera gives an unmirrored clip.
		assertEquals((int) activity.videoPreferences.getOrientation().get(), activity.videoInfo.getRotation());
		assertFalse(activity.videoInfo.isMirrored());
		assertTrue(activity.processingProgress.isShown());
		assertFalse(activity.captureButton.isShown());
	}

	/** The recorder's max-duration info and the timer's 180200 ms each stop a recording. */
	@Test
	public void recordingStopsAtTheLimit() {
		launch();
		click(R.id.camera_capture_button);
		MediaRecorder recorder = activity.cameraController.recorder;
		// Calls the listener as the recorder would when it reaches its maximum duration.
		shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
		idle();
		assertEquals(CameraState.processing, activity.captureState);

		// Back to the camera so that a second recording can start.
		activity.resetToCamera();
		idle();
		click(R.id.camera_capture_button);
		assertEquals(CameraState.recording, activity.captureState);
		// 180200 ms is past the 180000 ms limit, so the next 100 ms tick stops the recording
		// without the recorder's info.
		activity.recordedMillis = 180200;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(CameraState.processing, activity.captureState);
		assertNull(activity.cameraController.recorder);
	}

	/** A stop that fails, as right after the start, recorded nothing: it says so and goes back to the camera. */
	@Test
	public void failedStopReturnsToTheCamera() {
		launch();
		click(R.id.camera_capture_button);
		// Swaps in a recorder whose stop throws; the second tap then takes the stop path with this
		// failure.
		activity.cameraController.recorder = new MediaRecorder() {
			@Override
			public void stop() {
				throw new RuntimeException("stop failed");
			}
		};
		click(R.id.camera_capture_button);
		assertEquals(activity.getString(R.string.nothing_recorded), ShadowToast.getTextOfLatestToast());
		assertEquals(CameraState.camera, activity.captureState);
		assertFalse(activity.processingProgress.isShown());
		assertTrue(activity.captureButton.isEnabled());
	}

	/** What the pipeline does when the clip is saved. */
	private void finished() throws Exception {
		// An empty file is enough, because the player only needs the registered media info (1000
		// ms, no delay) to prepare.
		File clip = File.createTempFile("clip", ".mp4");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		activity.filePath = clip.getAbsolutePath();
		// Set directly, since no saving ran.
		activity.shareUri = Uri.parse("content://media/external/video/media/7");
		activity.videoInfo = new VideoInfo(90, false);
		activity.showFinished();
		idle();
	}

	/** The finished clip loops on video_texture; share sends it, new video goes back to the camera. */
	@Test
	public void sharesAndStartsANewVideo() throws Exception {
		launch();
		finished();
		assertEquals(CameraState.finished, activity.captureState);
		assertTrue(activity.videoTextureView.isShown());
		assertFalse(activity.cameraTextureView.isShown());
		assertTrue(activity.mediaPlayer.isLooping());
		assertTrue(activity.mediaPlayer.isPlaying());

		click(R.id.share);
		// Share starts a chooser that wraps an ACTION_SEND intent carrying shareUri as its stream.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("video/mp4", send.getType());
		assertEquals(activity.shareUri, send.getParcelableExtra(Intent.EXTRA_STREAM));

		// New video releases the player and reopens a camera.
		click(R.id.new_video);
		assertEquals(CameraState.camera, activity.captureState);
		assertNull(activity.mediaPlayer);
		assertTrue(activity.cameraTextureView.isShown());
		assertFalse(activity.videoTextureView.isShown());
		assertNotNull(activity.cameraController.camera);
		assertTrue(activity.captureButton.isShown());
	}

	/** Switching opens the front camera (no zoom there); switching is off while recording. */
	@Test
	public void switchesCamera() {
		launch();
		Camera back = activity.cameraController.camera;
		click(R.id.cameras_switch);
		// The back camera is released before id 1 is opened.
		assertTrue(shadowOf(back).isReleased());
		assertTrue(activity.cameraController.isFrontCamera());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		// The indicator stays up until the preview restarts on a new texture.
		assertTrue(activity.cameraReverseIndicator.isShown());
		// The front camera has no zoom parameters, so the seek bar stays disabled.
		assertFalse(activity.zoomSeekBar.isEnabled());
		glTextureReady();
		assertFalse(activity.cameraReverseIndicator.isShown());
		assertFalse(activity.zoomSeekBar.isEnabled());

		// a double tap on the preview switches back, not while recording
		doubleTap();
		assertFalse(activity.cameraController.isFrontCamera());
		// Recording starts on the back camera; switching is then disabled and the second double
		// tap changes nothing.
		click(R.id.camera_capture_button);
		assertFalse(activity.camerasSwitchButton.isEnabled());
		doubleTap();
		assertFalse(activity.cameraController.isFrontCamera());
	}

	private void doubleTap() {
		long now = SystemClock.uptimeMillis();
		View preview = activity.cameraTextureView;
		// Down, up 50 ms later and a second down at 100 ms fall within Android's double-tap
		// timeout, and GestureDetector reports the double tap on the second down.
		preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		preview.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		preview.dispatchTouchEvent(MotionEvent.obtain(now + 100, now + 100, MotionEvent.ACTION_DOWN, 10, 10, 0));
		idle();
	}

	/** Flash: the torch on the back, the screen flash on the front, each remembered. */
	@Test
	public void flashPerCamera() {
		launch();
		// The back camera's torch comes from its "flash-mode-values" list.
		click(R.id.flash_switch);
		assertEquals("torch", cameraParams().getFlashMode());
		assertTrue(activity.flashSwitchButton.isSelected());

		click(R.id.cameras_switch);
		assertFalse(activity.flashSwitchButton.isSelected());
		assertFalse(activity.frontFlashView.isShown());
		// The front camera has no torch, so flash shows a full-screen view instead.
		click(R.id.flash_switch);
		assertTrue(activity.frontFlashView.isShown());
		// 1.0 is the highest window brightness.
		assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0f);

		click(R.id.cameras_switch);
		assertFalse(activity.frontFlashView.isShown());
		// The back camera gets its remembered torch back after the switch.
		assertEquals("torch", cameraParams().getFlashMode());
		click(R.id.flash_switch);
		assertEquals("off", cameraParams().getFlashMode());
		assertFalse(activity.flashSwitchButton.isSelected());
	}

	/** Plus and minus step the seek bar, the seek bar sets the camera's zoom. */
	@Test
	public void zooms() {
		launch();
		glTextureReady();
		View plus = activity.plusView;
		long now = SystemClock.uptimeMillis();
		// A quick press steps the bar by 5. The assertions fit zoom = progress × 30 / 100,
		// truncated: 5 → 1, 50 → 15, 40 → 12.
		plus.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		plus.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals(5, activity.zoomSeekBar.getProgress());
		assertEquals(1, cameraParams().getZoom());

		// held: repeats every 200 ms after the first 500 ms
		plus.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// After 950 ms held, by the 500 ms then 200 ms rule, repeats have fired at 500, 700 and
		// 900 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(950));
		plus.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
		assertTrue(activity.zoomSeekBar.getProgress() > 5);

		// setProgress fires the listener, which sets the zoom and records the progress in
		// backCameraZoom.
		activity.zoomSeekBar.setProgress(50);
		assertEquals(15, cameraParams().getZoom());
		assertEquals(50, activity.backCameraZoom);
		View minus = activity.minusView;
		minus.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		minus.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
		// A single minus press from 50 steps down by 5.
		assertEquals(45, activity.zoomSeekBar.getProgress());
	}

	/** A tap on the preview sets a focus area and starts an autofocus. */
	@Test
	public void tapFocuses() {
		launch();
		glTextureReady();
		View preview = activity.cameraTextureView;
		long now = SystemClock.uptimeMillis();
		// A tap at (20, 30): down, then up 50 ms later.
		preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 30, 0));
		preview.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, 30, 0));
		// GestureDetector confirms a single tap only after the 300 ms double-tap timeout passes,
		// so the clock is advanced that far.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals("auto", cameraParams().getFocusMode());
		assertEquals(1, cameraParams().getFocusAreas().size());
		assertTrue(shadowOf(activity.cameraController.camera).hasRequestedAutoFocus());
	}

	/** The controls turn with the phone, but not while recording. */
	@Test
	public void controlsTurnWithThePhone() {
		launch();
		// Called directly with 100 degrees.
		activity.orientationListener.onOrientationChanged(100);
		assertEquals(-90f, activity.captureButton.getRotation(), 0f);
		assertEquals(-90f, activity.flashSwitchButton.getRotation(), 0f);

		click(R.id.camera_capture_button);
		// While recording, a new orientation is ignored and the rotation stays at -90.
		activity.orientationListener.onOrientationChanged(180);
		assertEquals(-90f, activity.captureButton.getRotation(), 0f);
	}

	/** A camera error releases the camera and opens it again. */
	@Test
	public void recoversFromACameraError() {
		launch();
		Camera broken = activity.cameraController.camera;
		// Robolectric's Camera keeps the callback set with setErrorCallback in the private field
		// mErrorCallback, which is read here so that the error can be raised by hand.
		Camera.ErrorCallback callback = ReflectionHelpers.getField(broken, "mErrorCallback");
		callback.onError(Camera.CAMERA_ERROR_SERVER_DIED, broken);
		assertTrue(shadowOf(broken).isReleased());
		assertNotNull(activity.cameraController.camera);
		assertNotSame(broken, activity.cameraController.camera);
	}

	/** Camera, zoom and flash of each camera survive a recreation. */
	@Test
	public void stateSurvivesRecreation() {
		// Front camera with the screen flash on, back to the back camera, zoom 40 and torch on,
		// then a recreation.
		launch();
		click(R.id.cameras_switch);
		click(R.id.flash_switch);
		click(R.id.cameras_switch);
		activity.zoomSeekBar.setProgress(40);
		click(R.id.flash_switch);
		// recreate destroys this instance and builds a new one.
		controller.recreate();
		activity = controller.get();
		idle();
		assertTrue(activity.backCamera);
		assertFalse(activity.cameraController.isFrontCamera());
		assertEquals(40, activity.zoomSeekBar.getProgress());
		// 40 × 30 / 100 = 12.
		assertEquals(12, cameraParams().getZoom());
		assertEquals("torch", cameraParams().getFlashMode());
		assertTrue(activity.flashOnModeFront);
		assertEquals(CameraState.camera, activity.captureState);
	}

	/** Window focus brings immersive full screen. */
	@Test
	public void goesFullScreen() {
		launch();
		// Called directly, as the window would call it on gaining focus.
		activity.onWindowFocusChanged(true);
		idle();
		assertTrue(activity.hasImmersiveExperience);
		int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
		// Each flag is masked out and checked on its own.
		assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, flags & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}

	private void pick(Uri uri) {
		click(R.id.import_from_gallery);
		Intent picker = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertEquals("video/*", picker.getType());
		assertEquals(CameraState.gallery, activity.captureState);
		// Paused before the result arrives and resumed after it, as when the picker covers the
		// activity and then returns.
		controller.pause();
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
		controller.resume();
		idle();
		assertEquals(CameraState.downloading, activity.captureState);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/** The loader waits 2 s before it starts, then calls back from its own thread. */
	private void awaitLoad() throws InterruptedException {
		// Polls for up to 15 s of wall time, stopping as soon as the state leaves downloading.
		// Each round idles the main looper so the loader's callbacks can run.
		long end = System.currentTimeMillis() + 15000;
		while (activity.captureState == CameraState.downloading && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			idle();
		}
	}

	/** Gallery import: a content: clip and an http: clip are copied into the cache and processed with the clip's rotation. */
	@Test
	public void importsFromTheGallery() throws Exception {
		launch();
		Uri content = Uri.parse("content://media/external/video/media/12");
		// The shadow resolver answers openInputStream for this URI with these bytes.
		shadowOf(activity.getApplication().getContentResolver()).registerInputStream(content, new ByteArrayInputStream("tape one".getBytes()));
		// The cache file is named after the hash code of the URI string, in the cache's "cloud"
		// directory.
		File cached = new File(new File(activity.getCacheDir(), "cloud"), String.valueOf(content.toString().hashCode()));
		// Rotation metadata is registered for the cached path, so processing reads 90.
		org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(cached.getAbsolutePath(),
				android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
		pick(content);
		awaitLoad();
		assertEquals(CameraState.processing, activity.captureState);
		assertEquals(cached.getAbsolutePath(), activity.filePath);
		assertEquals("tape one", new String(Files.readAllBytes(cached.toPath())));
		assertEquals(90, activity.videoInfo.getRotation());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Port 0 lets the system pick a free port, which is read back from getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/clip.mp4", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = "tape two".getBytes();
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		try {
			// Back to the camera so that the second pick starts from the same state as the first.
			activity.resetToCamera();
			pick(Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mp4"));
			awaitLoad();
		} finally {
			// stop(0) closes the server right away, even when awaitLoad or pick throws.
			server.stop(0);
		}
		assertEquals(CameraState.processing, activity.captureState);
		assertEquals("tape two", new String(Files.readAllBytes(new File(activity.filePath).toPath())));
		// No rotation is registered for this file, so 0 is read.
		assertEquals(0, activity.videoInfo.getRotation());
	}

	/** Gallery import's error paths: a failed load says so and returns to the camera; a cancelled one just returns; so does a cancelled picker. */
	@Test
	public void failedOrCancelledImportReturnsToTheCamera() throws Exception {
		launch();
		// The port is bound and then released so that it is very likely closed and the connection
		// is refused.
		ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		int closedPort = socket.getLocalPort();
		socket.close();
		pick(Uri.parse("http://127.0.0.1:" + closedPort + "/clip.mp4"));
		awaitLoad();
		assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(CameraState.camera, activity.captureState);
		assertNotNull(activity.cameraController.camera);
		assertTrue(activity.cameraTextureView.isShown());

		Uri cancelled = Uri.parse("content://media/external/video/media/13");
		pick(cancelled);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Cancelling the progress dialog cancels the load.
		dialog.cancel();
		idle();
		assertEquals(CameraState.camera, activity.captureState);
		assertFalse(activity.cloudDownloader.pendingKeys.contains(activity.cloudDownloader.keyFor(cancelled)));

		click(R.id.import_from_gallery);
		controller.pause();
		// A cancelled picker returns no data.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		controller.resume();
		idle();
		assertEquals(CameraState.camera, activity.captureState);
		assertNotNull(activity.cameraController.camera);
	}
}
