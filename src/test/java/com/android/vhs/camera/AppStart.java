/*
 * Launches RecordingActivity_ through Robolectric on a two-camera phone while an ApiServerStandIn
 * server runs, and reports on the result: the capture state, the resource names of the visible
 * controls, whether the Shots button shows and any "alert" dialog. It also renders the window,
 * with a dialog centred on top, into target/app-start.png. registerPhone must run before the
 * activity is built, because setup() opens the back camera. The device service the activity asks
 * for is run by hand on this thread, and the main looper is idled before anything is read.
 */
package com.android.vhs.camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.android.vhs.api.DeviceService_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.FileOutputStream;

import stubs.ApiServerStandIn;

/**
 * The start command (README): runs the app in Robolectric, which stands in for the phone, against
 * the API stand-in; prints what the screen shows and writes target/app-start.png. Not named *Test,
 * so the normal test run skips it. Conscrypt off: the stand-in's JDK TLS fails to set up while
 * Conscrypt is the first security provider.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The server is stopped in the finally block, so it shuts down even when a step below
        // throws.
        ApiServerStandIn api = ApiServerStandIn.start();
        try {
            registerPhone();
            RecordingActivity_ activity = Robolectric.buildActivity(RecordingActivity_.class).setup().get();
            // Robolectric only records services an activity starts. The intent is taken from the
            // shadow, and DeviceService_ is built and its onHandleIntent is called directly.
            Intent intent = shadowOf(activity).getNextStartedService();
            Robolectric.buildService(DeviceService_.class, intent).create().get().onHandleIntent(intent);
            // Runs the work the service and activity posted to the main thread, so the printed
            // state shows its outcome.
            shadowOf(Looper.getMainLooper()).idle();

            System.out.println("state: " + activity.captureState);
            StringBuilder shown = new StringBuilder();
            // android.R.id.content is the root of the activity's own layout.
            listShown(activity.findViewById(android.R.id.content), shown);
            System.out.println("visible controls:" + shown);
            System.out.println("Shots button: " + (activity.shotsButton.isShown() ? "shown" : "hidden"));
            DialogFragment alert = (DialogFragment) activity.getFragmentManager().findFragmentByTag("alert");
            View decor = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; a zero width or height makes
            // createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // A dialog has its own window and is not part of this decor view, so it is drawn onto
            // the same canvas afterwards.
            decor.draw(canvas);
            if (alert != null && alert.getDialog() != null) {
                AlertDialog dialog = (AlertDialog) alert.getDialog();
                System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
                View dialogDecor = dialog.getWindow().getDecorView();
                // Centres the dialog. For example, a 480x800 window and a 400x300 dialog shift the
                // canvas by (40, 250).
                canvas.translate((decor.getWidth() - dialogDecor.getWidth()) / 2f,
                        (decor.getHeight() - dialogDecor.getHeight()) / 2f);
                dialogDecor.draw(canvas);
            } else {
                System.out.println("dialog: none");
            }
            // The relative path resolves against the working directory; without a target
            // directory, FileOutputStream throws FileNotFoundException.
            File png = new File("target", "app-start.png");
            FileOutputStream out = new FileOutputStream(png);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("window: " + png.getAbsolutePath());
        } finally {
            api.stop();
        }
    }

    /**
     * The phone's part: a back camera (zoom up to 30, torch) and a front one, each with a 480p
     * camcorder profile.
     */
    static void registerPhone() {
        // Id 0 is the back camera and id 1 is the front one.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
            // Each profile is H.264 in MPEG-4 at 2,500,000 bit/s, 30 frames per second and
            // 720x480, with AAC audio at 96,000 bit/s, 44,100 Hz and one channel.
            ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_480P,
                    ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_480P,
                            MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 2500000, 30,
                            720, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        }
        // Robolectric keeps one Parameters per camera id
        Camera back = Camera.open(0);
        // Because the Parameters object is shared per id, no setParameters call is needed: later
        // opens of camera 0 see these values. Camera 1 gets none, so it has no zoom and no torch.
        Camera.Parameters params = back.getParameters();
        params.set("zoom-supported", "true");
        params.set("max-zoom", "30");
        params.set("flash-mode-values", "off,torch");
        // Released so that the activity can open camera 0 itself.
        back.release();
    }

    /**
     * Appends " name" for each shown leaf view that has an id, depth first and in child order.
     * isShown also checks the ancestors, and a hidden view's subtree is skipped. The ids of groups
     * are not listed. An id with no resource entry makes getResourceEntryName throw.
     */
    private static void listShown(View view, StringBuilder shown) {
        if (!view.isShown()) {
            return;
        }
        if (view.getId() != View.NO_ID && !(view instanceof ViewGroup)) {
            shown.append(' ').append(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                listShown(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }
}
