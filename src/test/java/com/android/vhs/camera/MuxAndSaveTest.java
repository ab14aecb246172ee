/*
 * Runs RecordingActivity_.muxAndSave directly on an activity that has only been created, with its
 * inputs set by hand: the H.264 file, one time per frame and the AAC tracks. BackgroundExecutor is
 * swapped for an executor that runs each task on the calling thread, so muxAndSave's work is done
 * when the call returns; tearDown restores the default. One test reads the saved MP4 back through
 * the media store insert and mp4parser. The other test gives a missing file and checks the dialog
 * that follows.
 */
package com.android.vhs.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.MediaStore;

import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;

import org.androidannotations.api.BackgroundExecutor;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.concurrent.Executor;

/**
 * muxAndSave as RecordingActivity_ runs it, on a 10-frame 64x48 H.264 stream and a few AAC frames
 * (made with ffmpeg), the background work run in place.
 */
@RunWith(RobolectricTestRunner.class)
public class MuxAndSaveTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Built with create() only, so it is not started or resumed.
     */
    private RecordingActivity_ activity;

    /**
     * Robolectric's stand-in media store acts as for apps targeting API 29+ and refuses the _data
     * column; this app targets 22, whose media store takes it.
     */
    @BeforeClass
    public static void legacyMediaStore() {
        // Cleared again after the class so that later test classes get Robolectric's default.
        System.setProperty("robolectric.installFakeMediaProvider", "false");
    }

    @AfterClass
    public static void restoreMediaStore() {
        System.clearProperty("robolectric.installFakeMediaProvider");
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(RecordingActivity_.class).create().get();
        // Inline execution also means an exception from a background task surfaces on the test
        // thread.
        BackgroundExecutor.setExecutor(new Executor() {
            @Override
            public void execute(Runnable task) {
                task.run();
            }
        });
    }

    @After
    public void tearDown() {
        // The executor is static and outlives this test, so the default must be put back for other
        // tests.
        BackgroundExecutor.setExecutor(BackgroundExecutor.DEFAULT_EXECUTOR);
    }

    @Test
    public void writesTheTimedVideoAndTheAudioAddsItToTheMediaStoreAndShowsTheClip() throws Exception {
        // ShadowMediaPlayer needs media info for a path before a player on it can be prepared;
        // here it is 1000 ms long with no preparation delay.
        activity.filePath = copy("clip.h264").getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity.filePath), new ShadowMediaPlayer.MediaInfo(1000, 0));
        activity.h264File = copy("clip.h264");
        // one frame is held for 200 ms
        activity.frameTimes = new long[]{0, 100000, 300000, 400000, 500000, 600000, 700000, 800000, 900000, 1000000};
        Track audio = new AACTrackImpl(new FileDataSourceImpl(copy("clip.aac")));
        // Counted before the track is handed over, to compare with the muxed audio track.
        int audioFrames = audio.getSamples().size();
        activity.audioTracks = Collections.singletonList(audio);

        activity.muxAndSave();

        assertEquals(CameraState.finished, activity.captureState);
        assertNotNull(activity.shareUri);
        // The saved file's path is read from the _data column of the first insert, which is why
        // the legacy media store is needed.
        String path = shadowOf(activity.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Video.Media.DATA);
        Movie movie = MovieCreator.build(path);
        assertEquals(2, movie.getTracks().size());
        Track video = movie.getTracks().get(0);
        assertEquals("vide", video.getHandler());
        // the gaps between the kept times (µs); the last frame gets 40 ms
        assertArrayEquals(new long[]{100000, 200000, 100000, 100000, 100000, 100000, 100000, 100000, 100000, 40000},
                video.getSampleDurations());
        assertEquals("soun", movie.getTracks().get(1).getHandler());
        assertEquals(audioFrames, movie.getTracks().get(1).getSamples().size());
    }

    @Test
    public void aFailureShowsTheIncompatibleDeviceDialogWhoseButtonRethrowsIt() {
        // The file does not exist, so reading it fails inside muxAndSave.
        activity.h264File = new File(tmp.getRoot(), "missing.h264");
        activity.muxAndSave();
        // The dialog appears only after the main looper runs what was posted to it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        try {
            // The exception may come from performClick or from the idle that follows; fail() is
            // reached only if neither throws.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof FileNotFoundException);
        }
    }

    /**
     * Each call copies a classpath resource from this class's package into a new temporary file. A
     * missing resource gives a null stream, and Files.copy then throws NullPointerException.
     */
    private File copy(String name) throws Exception {
        File file = tmp.newFile();
        InputStream in = getClass().getResourceAsStream(name);
        Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        in.close();
        return file;
    }
}
