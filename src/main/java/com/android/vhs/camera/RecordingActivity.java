package com.android.vhs.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vhs.DeviceHelper;
import com.android.vhs.api.DeviceService_;
import com.android.vhs.codec.AudioTranscoder;
import com.android.vhs.codec.DurationFixedH264Track;
import com.android.vhs.codec.OffscreenRenderer;
import com.android.vhs.codec.PlanarYuvConverter;
import com.android.vhs.codec.RecordedVideo;
import com.android.vhs.codec.RenderContext;
import com.android.vhs.codec.SemiPlanarYuvConverter;
import com.android.vhs.codec.UnsupportedApiException;
import com.android.vhs.core.DisplayHelper;
import com.android.vhs.core.VideoInfo;
import com.android.vhs.effect.GlViewHolder;
import com.android.vhs.effect.Rotation;
import com.android.vhs.media.MediaUtils;
import com.android.vhs.prefs.PreferencesStore;
import com.android.vhs.ui.BrightnessOverlayView;
import com.android.vhs.ui.UrlDialogFragment;
import com.android.vhs.util.FileUtils;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.shadiosta.vhsEditor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Locale;

/**
 * The camera screen: live preview through the VHS look, recording, gallery import, processing
 * and the finished clip. RecordingActivity_ binds the views and keeps the state across
 * recreation.
 */
public class RecordingActivity extends Activity {
	static final String TAG = "RecordingActivity";

	/**
	 * Matched in onActivityResult; other request codes are ignored there.
	 */
	static final int REQUEST_PICK_VIDEO = 1;

	/**
	 * Zoom step of one plus/minus tap, in percent of the seek bar.
	 */
	static final int ZOOM_STEP = 5;

	// helpers set by RecordingActivity_
	VideoPreferences videoPreferences;
	PreferencesStore prefs;
	WindowManager windowManager;
	DeviceHelper deviceHelper;
	CameraController cameraController;
	CloudDownloader cloudDownloader;
	DisplayHelper displayHelper;

	// views bound by RecordingActivity_
	ViewGroup camerasContainer;
	View shareContainer;
	View recordingPoint;
	LinearLayout switchesContainer;
	ImageButton importFromGalleryButton;
	ImageButton captureButton;
	TextView recordingTimeView;
	View cameraPlaceholder;
	LinearLayout bottomButtonsContainer;
	GLSurfaceView videoTextureView;
	GLSurfaceView cameraTextureView;
	TextView praiseView;
	ImageButton flashSwitchButton;
	BrightnessOverlayView frontFlashView;
	View plusView;
	ImageButton shotsButton;
	ProgressBar processingProgress;
	View cameraReverseIndicator;
	View minusView;
	View videoContainer;
	ImageButton camerasSwitchButton;
	View container;
	TextView cameraRecLabel;
	View recordingIndicator;
	SeekBar zoomSeekBar;
	View zoomContainer;
	View veil;

	// state saved and restored by RecordingActivity_
	String filePath;
	VideoInfo videoInfo;
	int frontCameraZoom;
	int backCameraZoom;
	boolean flashOnModeBack;
	boolean camerasSwitchEnabled;
	boolean flashOnModeFront;
	Uri shareUri;
	boolean backCamera = true;
	CameraState captureState = CameraState.camera;
	boolean hasImmersiveExperience;
	Uri downloadUri;
	boolean flashSwitchEnabled;
	boolean activityDisabled;
	int previousHandledOrientation;
	boolean orientationLocked;

	// recording timer (TimerHandler)
	long recordStartMillis;
	long recordedMillis;
	// time of the last camera switch (ToggleRecordingTask)
	long lastSwitchTime;
	// seek bar position (ZoomSeekBarListener)
	int zoomProgress;

	// written by finishEncoding, read by muxAndSave
	File h264File;
	/**
	 * Microseconds, one per encoded frame, in stream order; consumed by DurationFixedH264Track.
	 */
	long[] frameTimes;
	List audioTracks;

	final Handler uiHandler = new Handler(Looper.getMainLooper());
	final TimerHandler timerHandler = new TimerHandler(this);
	final PreviewHandler previewHandler = new PreviewHandler(this);
	CameraMessageHandler cameraMessageHandler = new CameraMessageHandler(this);

	GlViewHolder cameraViewHolder;
	GlViewHolder videoViewHolder;
	OrientationListener orientationListener;
	/**
	 * The controller holds its error callback weakly: this keeps it alive.
	 */
	CameraErrorHandler cameraErrorHandler;
	ProgressDialog downloadDialog;
	MediaPlayer mediaPlayer;
	RecordedVideo recordedVideo;
	boolean cameraOpened;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read once per creation; refreshButtons combines it with the recording state.
		camerasSwitchEnabled = deviceHelper.hasTwoCameras();
		setContentView(R.layout.activity_recording);
		DeviceService_.newBuilder(this).submit().start();
	}

	/**
	 * Runs from RecordingActivity_.onViewChanged once every view field is bound.
	 */
	void setupViews() {
		// Both holders report to the same handlers; attachPreviewTexture tells their textures
		// apart by identity.
		cameraViewHolder = new GlViewHolder(cameraTextureView, previewHandler, cameraMessageHandler);
		videoViewHolder = new GlViewHolder(videoTextureView, previewHandler, cameraMessageHandler);
		cameraTextureView.setOnTouchListener(new ViewTouchListener(this,
				new ScaleGestureDetector(this, new ScaleListener(this)), new FocusTapGesture(this)));
		plusView.setOnTouchListener(new ZoomInTouchListener(this));
		minusView.setOnTouchListener(new ZoomOutTouchListener(this));
		zoomSeekBar.setOnSeekBarChangeListener(new ZoomSeekBarListener(this));
		cameraErrorHandler = new CameraErrorHandler(this);
		cameraController.setErrorCallback(cameraErrorHandler);
		orientationListener = new OrientationListener(this);
		refreshButtons();
	}

	@Override
	protected void onResume() {
		super.onResume();
		cameraTextureView.onResume();
		videoTextureView.onResume();
		orientationListener.enable();
		// onPause released the player, so a finished clip is set up and played again here.
		if (captureState == CameraState.finished) {
			showFinished();
		}
		// Posted, so the camera opens after onResume has returned.
		uiHandler.post(new LaunchCameraTask(this));
	}

	@Override
	protected void onPause() {
		// The recorder is stopped before the camera is released below.
		if (captureState == CameraState.recording) {
			stopRecording();
		}
		orientationListener.disable();
		releasePlayer();
		releaseCamera();
		cameraTextureView.onPause();
		videoTextureView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Read through isActivityDisabled.
		activityDisabled = true;
		if (downloadDialog != null) {
			downloadDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			uiHandler.post(new FocusRunnable(this));
		}
	}

	boolean isActivityDisabled() {
		return activityDisabled;
	}

	/**
	 * Opens the camera chosen by backCamera; camera_placeholder shows when it can't be opened.
	 */
	void initCamera() {
		prepareCamera();
		startCamera();
	}

	void prepareCamera() {
		cameraController.setFrontCamera(!backCamera);
		// cameraOpened drives the placeholder, the capture button and the flash state.
		cameraOpened = cameraController.open();
		if (!cameraOpened) {
			Log.w(TAG, "no camera could be opened");
		}
	}

	void startCamera() {
		// Each camera keeps its own zoom, restored whenever it is reopened.
		int zoom = backCamera ? backCameraZoom : frontCameraZoom;
		cameraController.openPreview(cameraViewHolder, cameraTextureView, zoom, backCamera && flashOnModeBack);
		SurfaceTexture texture = cameraViewHolder.getSurfaceTexture();
		// The texture may not exist yet; attachPreviewTexture starts the preview once it is made.
		if (texture != null) {
			cameraController.startPreview(texture);
		}
		zoomProgress = zoom;
		zoomSeekBar.setProgress(zoom);
		cameraController.setZoom(zoom);
		setZoomEnabled(cameraController.isZoomSupported());
		// The screen overlay stands in for the flash only on an opened front camera with flash on.
		if (!backCamera && flashOnModeFront && cameraOpened) {
			frontFlashView.fadeIn(true);
		} else {
			frontFlashView.hide();
		}
		// The back camera lights only with a torch; the front one uses the screen overlay.
		previewHandler.sendFlashState(cameraOpened && (!backCamera || cameraController.isTorchSupported()));
		refreshButtons();
	}

	void releaseCamera() {
		cameraController.release(cameraTextureView);
		frontFlashView.hide();
		cameraOpened = false;
	}

	/**
	 * A GL view made its texture: the camera view's carries the camera preview, the video view's
	 * the playback of the finished clip.
	 */
	void attachPreviewTexture(SurfaceTexture surfaceTexture) {
		// Identity comparison: any texture other than the video view's is taken as the camera's.
		if (surfaceTexture == videoViewHolder.getSurfaceTexture()) {
			// No player yet means showFinished sets the surface itself when it builds one.
			if (mediaPlayer != null) {
				mediaPlayer.setSurface(new Surface(surfaceTexture));
			}
		} else {
			cameraController.startPreview(surfaceTexture);
		}
	}

	/**
	 * The first preview frame was drawn: the capture button and zoom work from now on.
	 */
	void onPreviewStarted() {
		cameraReverseIndicator.setVisibility(View.GONE);
		captureButton.setEnabled(true);
		setZoomEnabled(cameraController.isZoomSupported());
	}

	/**
	 * Flash state of the open camera: whether it can light (torch on the back, screen on the
	 * front).
	 */
	void setFlashSwitchEnabled(boolean enabled) {
		flashSwitchEnabled = enabled;
		refreshButtons();
	}

	/**
	 * A new frame is available on one of the textures: draw the visible view.
	 */
	void requestPreviewRender() {
		if (captureState == CameraState.finished) {
			videoViewHolder.requestRender();
		} else {
			cameraViewHolder.requestRender();
			// The first frame after a camera switch ends the switch.
			if (cameraReverseIndicator.getVisibility() == View.VISIBLE) {
				onPreviewStarted();
			}
		}
	}

	/**
	 * The recorder has stopped: its file becomes the source to process.
	 */
	void finishRecording() {
		// finishEncoding reads filePath and videoInfo, so both are set before the context is
		// captured.
		captureState = CameraState.processing;
		filePath = MediaUtils.tempVideoFile().getAbsolutePath();
		videoInfo = new VideoInfo(videoPreferences.getOrientation().get(), videoPreferences.isFrontVideo().get());
		refreshButtons();
		// Capturing the GL context leads to processRecordedVideo.
		cameraViewHolder.captureContext();
	}

	/**
	 * The GL thread's context has been captured; processing starts in the background.
	 */
	void processRecordedVideo(RecordedVideo recordedVideo) {
		this.recordedVideo = recordedVideo;
		// RecordingActivity_ runs this in the background.
		finishEncoding();
	}

	void setZoomLevel(int level) {
		zoomProgress = level;
		// The bar moves only when it differs from level; the zoom is applied and stored for the
		// current camera either way.
		if (zoomSeekBar.getProgress() != level) {
			zoomSeekBar.setProgress(level);
		}
		cameraController.setZoom(level);
		if (backCamera) {
			backCameraZoom = level;
		} else {
			frontCameraZoom = level;
		}
	}

	void showIncompatibleDevice(RuntimeException e) {
		Log.e(TAG, "incompatible device", e);
		new AlertDialog.Builder(this)
				.setTitle(R.string.incompatible_device_title)
				.setMessage(R.string.incompatible_device_message)
				.setPositiveButton(android.R.string.ok, new IncompatibleDeviceListener(this, e))
				.setCancelable(false)
				.show();
	}

	/**
	 * Back to the live camera from the gallery, a download, a failed stop or the finished clip.
	 */
	void resetToCamera() {
		// The dialog is dismissed and dropped so a later callback finds none.
		if (downloadDialog != null) {
			downloadDialog.dismiss();
			downloadDialog = null;
		}
		releasePlayer();
		captureState = CameraState.camera;
		// Leaving recording or the finished clip lets the controls follow the phone again.
		orientationLocked = false;
		uiHandler.post(new PreviewLayoutRunnable(this));
		refreshButtons();
		initCamera();
	}

	/**
	 * The finished clip: state finished, and video_texture plays filePath, looping, through the
	 * VHS look.
	 */
	public void showFinished() {
		captureState = CameraState.finished;
		refreshButtons();
		releasePlayer();
		// A new player each time; prepare is synchronous, and an IOException is only logged,
		// leaving the finished screen with no playback.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setLooping(true);
		try {
			mediaPlayer.setDataSource(filePath);
			SurfaceTexture texture = videoViewHolder.getSurfaceTexture();
			if (texture != null) {
				mediaPlayer.setSurface(new Surface(texture));
			}
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IOException e) {
			Log.e(TAG, "can't play " + filePath, e);
		}
		// The player's SurfaceTexture transform already turns the clip upright; the shared geometry
		// only mirrors it as videoInfo says, not as the last camera left it.
		final boolean mirrored = videoInfo.isMirrored();
		videoTextureView.queueEvent(new Runnable() {
			@Override
			public void run() {
				// Runs on the GL thread, where the shared geometry is used.
				RenderGeometry.getInstance().setRotation(Rotation.NORMAL, mirrored, false);
			}
		});
	}

	void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Background (RecordingActivity_): decodes filePath onto OffscreenRenderer's surface, so each
	 * frame goes through the VHS look, upright and mirrored as videoInfo says, into the AVC encoder;
	 * re-encodes the audio; then posts muxAndSave.
	 */
	public void finishEncoding() {
		try {
			File source = new File(filePath);
			MediaExtractor extractor = new MediaExtractor();
			extractor.setDataSource(source.getPath());
			int track = MediaUtils.findVideoTrack(extractor);
			MediaFormat format = extractor.getTrackFormat(track);
			extractor.selectTrack(track);
			// A 90 or 270 rotation swaps the sides: a 1920x1080 stream rotated 90 gives a
			// 1080x1920 output.
			boolean turned = videoInfo.getRotation() % 180 != 0;
			int width = format.getInteger(turned ? MediaFormat.KEY_HEIGHT : MediaFormat.KEY_WIDTH);
			int height = format.getInteger(turned ? MediaFormat.KEY_WIDTH : MediaFormat.KEY_HEIGHT);

			// Planar is tried first, semi-planar second; the converter must match whichever colour
			// format the encoder takes.
			int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
			RenderContext converter = new PlanarYuvConverter(width, height);
			MediaCodec encoder = MediaUtils.createEncoderForColorFormat("video/avc", colorFormat);
			if (encoder == null) {
				colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
				converter = new SemiPlanarYuvConverter(width, height);
				encoder = MediaUtils.createEncoderForColorFormat("video/avc", colorFormat);
			}
			if (encoder == null) {
				throw new UnsupportedApiException("no YUV420 planar or semi-planar AVC encoder");
			}
			h264File = new File(FileUtils.getTempDirectory(), "video.h264");
			converter.startEncoding(encoder, colorFormat, MediaUtils.estimateBitrate(width, height), h264File);

			OffscreenRenderer renderer = new OffscreenRenderer(width, height, videoInfo.getRotation(),
					videoInfo.isMirrored(), recordedVideo, converter);
			MediaCodec decoder = MediaUtils.createPreferredDecoder(format.getString(MediaFormat.KEY_MIME));
			// The decoder renders straight onto the renderer's surface, so frames never pass
			// through this code as bytes.
			decoder.configure(format, renderer.getSurface(), null, 0);
			decoder.start();
			ByteBuffer[] inputBuffers = decoder.getInputBuffers();
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			boolean inputDone = false;
			boolean outputDone = false;
			while (!outputDone) {
				if (!inputDone) {
					// 10000 µs is a 10 ms wait; a missing buffer just means trying again on the
					// next pass.
					int index = decoder.dequeueInputBuffer(10000);
					if (index >= 0) {
						int size = extractor.readSampleData(inputBuffers[index], 0);
						if (size < 0) {
							// An empty buffer carrying END_OF_STREAM tells the decoder no more
							// input follows.
							decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							inputDone = true;
						} else {
							decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
							extractor.advance();
						}
					}
				}
				int index = decoder.dequeueOutputBuffer(info, 10000);
				if (index >= 0) {
					// An empty output buffer, such as the final end-of-stream one, is released
					// without rendering.
					boolean render = info.size != 0;
					decoder.releaseOutputBuffer(index, render);
					if (render) {
						// Releasing with render true sends the frame to the surface; awaitFrame
						// waits for it to arrive before it is drawn.
						renderer.awaitFrame();
						// Microseconds to nanoseconds: 33366 µs becomes 33366000 ns; RenderContext
						// divides by 1000 again.
						renderer.drawFrame(info.presentationTimeUs * 1000);
					}
					outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
				}
			}
			// Stopping the encoder flushes the rest of the stream and yields the frame times for
			// muxing.
			frameTimes = converter.stopEncoding();
			decoder.stop();
			decoder.release();
			extractor.release();
			renderer.release();

			// Null when the source has no audio; muxAndSave then writes a video-only file.
			audioTracks = MediaUtils.hasAudioTrack(source)
					? new AudioTranscoder(source, MediaUtils.tempAudioFile()).transcode() : null;
			// The frame times and audio tracks are set before this runs.
			runOnUiThread(new MuxCompleteListener(this));
		} catch (IOException e) {
			// Failures of either kind reach the camera message handler as a RuntimeException.
			cameraMessageHandler.sendErrorMessage(new RuntimeException(e));
		} catch (RuntimeException e) {
			cameraMessageHandler.sendErrorMessage(e);
		}
	}

	/**
	 * Background (RecordingActivity_): muxes the H.264 stream, timed by frameTimes, and the AAC
	 * audio into a new recording, adds it to the media store (shareUri), then shows the finished
	 * screen.
	 */
	public void muxAndSave() {
		try {
			Movie movie = new Movie();
			movie.addTrack(new DurationFixedH264Track(new FileDataSourceImpl(h264File), frameTimes));
			if (audioTracks != null) {
				// The list is raw, so each element is cast to Track.
				for (Object audio : audioTracks) {
					movie.addTrack((Track) audio);
				}
			}
			File output = MediaUtils.newRecordingFile();
			FileOutputStream stream = new FileOutputStream(output);
			new DefaultMp4Builder().build(movie).writeContainer(stream.getChannel());
			// The container is fully written before the tracks are closed and the file is added to
			// the media store.
			stream.close();
			for (Track written : movie.getTracks()) {
				written.close();
			}
			// The share button sends this URI.
			shareUri = MediaUtils.addToMediaStore(this, output.getPath());
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showFinished();
				}
			});
		} catch (IOException e) {
			cameraMessageHandler.sendErrorMessage(new RuntimeException(e));
		} catch (RuntimeException e) {
			cameraMessageHandler.sendErrorMessage(e);
		}
	}

	/**
	 * import_from_gallery: opens the picker for a video.
	 */
	void onImportFromGalleryClicked() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("video/*");
		// The camera is released before the picker opens; the gallery state shows the veil.
		captureState = CameraState.gallery;
		releaseCamera();
		refreshButtons();
		startActivityForResult(intent, REQUEST_PICK_VIDEO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_PICK_VIDEO) {
			return;
		}
		// A cancelled pick, or one with no data, goes back to the camera state.
		if (resultCode == RESULT_OK && data != null && data.getData() != null) {
			downloadUri = data.getData();
			captureState = CameraState.downloading;
			refreshButtons();
			cloudDownloader.requestLoad(downloadUri, new ActivityVideoCallback(this));
			// Shown after the load is requested, so the dialog covers the whole load.
			showDownloadDialog();
		} else {
			captureState = CameraState.camera;
			refreshButtons();
		}
	}

	void showDownloadDialog() {
		downloadDialog = new ProgressDialog(this);
		downloadDialog.setMessage(getString(R.string.loading_video));
		downloadDialog.setIndeterminate(true);
		downloadDialog.setCancelable(true);
		downloadDialog.setOnCancelListener(new DialogCancelListener(this));
		downloadDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogOkListener(this));
		downloadDialog.show();
	}

	/**
	 * The picked clip is in the cache: it is processed as a recording is.
	 */
	void onFileSaved(File file) {
		if (downloadDialog != null) {
			downloadDialog.dismiss();
			downloadDialog = null;
		}
		filePath = file.getAbsolutePath();
		// Defaults to 0 when the metadata has no rotation or cannot be read; an imported clip is
		// never mirrored.
		int rotation = 0;
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(filePath);
			String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
			if (value != null) {
				// A NumberFormatException is a RuntimeException, so the catch below takes it as
				// well.
				rotation = Integer.parseInt(value);
			}
		} catch (RuntimeException e) {
			Log.w(TAG, "no rotation for " + filePath, e);
		} finally {
			try {
				// release is declared to throw IOException; a failure there is only logged.
				retriever.release();
			} catch (IOException e) {
				Log.w(TAG, e);
			}
		}
		videoInfo = new VideoInfo(rotation, false);
		captureState = CameraState.processing;
		refreshButtons();
		cameraViewHolder.captureContext();
	}

	void onDownloadFailed(Exception e) {
		Log.w(TAG, "load failed", e);
		Toast.makeText(this, R.string.download_failed, Toast.LENGTH_LONG).show();
		resetToCamera();
	}

	/**
	 * camera_capture_button: starts recording, or stops it while recording.
	 */
	void onCaptureClicked() {
		// Taps in any other state are ignored.
		if (captureState == CameraState.recording) {
			stopRecording();
		} else if (captureState == CameraState.camera) {
			startRecording();
		}
	}

	void startRecording() {
		// On failure captureState stays camera, so nothing else changes.
		if (!cameraController.startRecording(new CameraStartCallback(this))) {
			Toast.makeText(this, R.string.recording_failed, Toast.LENGTH_LONG).show();
			return;
		}
		captureState = CameraState.recording;
		orientationLocked = true;
		recordStartMillis = System.currentTimeMillis();
		recordedMillis = 0;
		showElapsedTime(0, 0);
		refreshButtons();
		// Message 0 drives the timer; stopRecording removes it.
		timerHandler.sendEmptyMessage(0);
	}

	/**
	 * Stops the recorder; the stop message then brings finishRecording. A failed stop recorded
	 * nothing: back to the camera.
	 */
	void stopRecording() {
		// A second call, such as from onPause after a stop, returns here.
		if (captureState != CameraState.recording) {
			return;
		}
		timerHandler.removeMessages(0);
		// Set before stopping, so a call during the stop returns at the guard above.
		captureState = CameraState.processing;
		if (!cameraController.stopRecording()) {
			Toast.makeText(this, R.string.nothing_recorded, Toast.LENGTH_LONG).show();
			resetToCamera();
			return;
		}
		cameraMessageHandler.sendStopMessage();
	}

	void showElapsedTime(long minutes, long seconds) {
		// Locale.US keeps ASCII digits: 1 minute 5 seconds shows as "01:05".
		recordingTimeView.setText(String.format(Locale.US, "%02d:%02d", minutes, seconds));
	}

	/**
	 * cameras_switch: switches between the back and the front camera.
	 */
	void onCamerasSwitchClicked() {
		switchCamera();
	}

	void switchCamera() {
		releaseCamera();
		// The camera is released before the flag flips, so the old camera is the one freed.
		backCamera = !backCamera;
		initCamera();
		// Posted, so it runs after the new camera has been opened.
		uiHandler.post(new ToggleRecordingTask(this));
	}

	/**
	 * flash_switch: turns the flash of the open camera on or off.
	 */
	void onFlashSwitchClicked() {
		// The back camera lights through the torch and the front one through the screen overlay;
		// each keeps its own on state.
		if (backCamera) {
			flashOnModeBack = !flashOnModeBack;
			cameraController.setTorch(flashOnModeBack);
		} else {
			flashOnModeFront = !flashOnModeFront;
			if (flashOnModeFront) {
				frontFlashView.fadeIn(false);
			} else {
				frontFlashView.fadeOut(false);
			}
		}
		refreshButtons();
	}

	/**
	 * share_container: keeps taps off the preview under it.
	 */
	void onShareContainerClicked() {
	}

	/**
	 * share: sends the saved clip.
	 */
	void onShareClicked() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("video/mp4");
		intent.putExtra(Intent.EXTRA_STREAM, shareUri);
		startActivity(Intent.createChooser(intent, getString(R.string.share)));
	}

	/**
	 * new_video: leaves the finished clip for the camera.
	 */
	void onNewVideoClicked() {
		resetToCamera();
	}

	/**
	 * shots_button: opens the referral link.
	 */
	void openReferralLink() {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.referral_link))));
	}

	void zoomIn() {
		// Clamped to the bar's range: at max 100 and progress 98, one tap gives 100.
		zoomSeekBar.setProgress(Math.min(zoomSeekBar.getMax(), zoomSeekBar.getProgress() + ZOOM_STEP));
	}

	void zoomOut() {
		zoomSeekBar.setProgress(Math.max(0, zoomSeekBar.getProgress() - ZOOM_STEP));
	}

	void setZoomEnabled(boolean enabled) {
		zoomSeekBar.setEnabled(enabled);
		plusView.setEnabled(enabled);
		minusView.setEnabled(enabled);
	}

	/**
	 * Turns the controls upright for the phone's orientation, except while recording.
	 */
	void onOrientationChanged(int orientation) {
		// Orientation is ignored while recording or while locked, and a repeated value is skipped.
		if (captureState == CameraState.recording || orientationLocked || orientation == previousHandledOrientation) {
			return;
		}
		previousHandledOrientation = orientation;
		cameraController.setRotation(orientation);
		View[] controls = {flashSwitchButton, camerasSwitchButton, shotsButton, importFromGalleryButton, captureButton};
		for (View control : controls) {
			// Turning each control opposite to the phone keeps it upright: at 90 the controls turn
			// to -90.
			control.setRotation(-orientation);
		}
	}

	void setFullscreen(boolean fullscreen) {
		// Without immersive mode, FLAG_FULLSCREEN hides only the status bar.
		if (displayHelper.isImmersiveModeAvailable()) {
			hasImmersiveExperience = fullscreen;
			getWindow().getDecorView().setSystemUiVisibility(fullscreen
					? View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					: 0);
		} else if (fullscreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * Sets every view's visibility and enabled state from captureState and the flags.
	 */
	void refreshButtons() {
		boolean live = captureState == CameraState.camera || captureState == CameraState.recording;
		boolean recording = captureState == CameraState.recording;
		boolean finished = captureState == CameraState.finished;
		// processing and downloading both show the veil; only processing shows the progress bar.
		boolean busy = captureState == CameraState.processing || captureState == CameraState.downloading;

		camerasContainer.setVisibility(finished ? View.GONE : View.VISIBLE);
		cameraTextureView.setVisibility(finished ? View.GONE : View.VISIBLE);
		videoContainer.setVisibility(finished ? View.VISIBLE : View.GONE);
		videoTextureView.setVisibility(finished ? View.VISIBLE : View.GONE);
		// The placeholder shows only in the live states when no camera opened.
		cameraPlaceholder.setVisibility(live && !cameraOpened ? View.VISIBLE : View.GONE);
		veil.setVisibility(busy || captureState == CameraState.gallery ? View.VISIBLE : View.GONE);
		processingProgress.setVisibility(captureState == CameraState.processing ? View.VISIBLE : View.GONE);

		switchesContainer.setVisibility(live ? View.VISIBLE : View.GONE);
		flashSwitchButton.setEnabled(flashSwitchEnabled);
		flashSwitchButton.setSelected(backCamera ? flashOnModeBack : flashOnModeFront);
		camerasSwitchButton.setEnabled(camerasSwitchEnabled && !recording);
		shotsButton.setVisibility(!recording && prefs.getShotsButtonEnabled().get() ? View.VISIBLE : View.GONE);

		zoomContainer.setVisibility(live ? View.VISIBLE : View.GONE);
		bottomButtonsContainer.setVisibility(live ? View.VISIBLE : View.GONE);
		// INVISIBLE rather than GONE keeps its space, so the layout does not shift while
		// recording.
		importFromGalleryButton.setVisibility(recording ? View.INVISIBLE : View.VISIBLE);
		// Disabled until a camera is open; onPreviewStarted enables it again after a switch.
		captureButton.setEnabled(live && cameraOpened);
		captureButton.setSelected(recording);

		recordingIndicator.setVisibility(recording ? View.VISIBLE : View.GONE);
		cameraRecLabel.setVisibility(recording ? View.VISIBLE : View.GONE);
		recordingTimeView.setVisibility(recording ? View.VISIBLE : View.GONE);
		recordingPoint.setVisibility(recording ? View.VISIBLE : View.GONE);

		shareContainer.setVisibility(finished ? View.VISIBLE : View.GONE);
		praiseView.setVisibility(finished ? View.VISIBLE : View.GONE);
	}

	/**
	 * An alert from the device session: shown as a dialog whose positive button opens its link.
	 */
	void onAlertReceived(Intent intent) {
		UrlDialogFragment.builder()
				.setTitle(intent.getStringExtra("title"))
				.setMessage(intent.getStringExtra("message"))
				.setPositiveButton(intent.getStringExtra("positiveButton"))
				.setNegativeButton(intent.getStringExtra("negativeButton"))
				.setUrl(intent.getStringExtra("link"))
				.build()
				.show(getFragmentManager(), "alert");
	}

	/**
	 * The device session updated the preferences: show or hide the Shots button.
	 */
	void onBroadcastReceived() {
		shotsButton.setVisibility(prefs.getShotsButtonEnabled().get() ? View.VISIBLE : View.GONE);
	}
}
