/*
 * Checks CameraUtils against Robolectric cameras and display. It covers preview and recording
 * rotations for a back sensor at 90 and a front one at 270 across the four screen rotations. It
 * also covers reading the device rotation from the default display, and turning a tap on a
 * 1000x2000 view into a focus area in the sensor's -1000..1000 space, clipped at its edges.
 */
package com.android.vhs.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.hardware.Camera;
import android.view.Surface;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class CameraUtilsTest {

    /**
     * Runs before each test, so every test sees id 0 as the back camera and id 1 as the front.
     */
    @Before
    public void registerCameras() {
        // As on most phones: back sensor mounted at 90, front at 270.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
    }

    @Test
    public void rotationsFollowTheMountingAndTurnTheOtherWayForTheFrontCamera() {
        // The tables are read by column. The display value is (90 - screen) mod 360 for both
        // cameras, so screen 180 gives 270. The back hint is (90 + screen) mod 360 and the front
        // hint is (270 - screen) mod 360, so screen 90 gives 180 for both.
        int[] degrees = {0, 90, 180, 270};
        int[] display = {90, 0, 270, 180};
        int[] backHint = {90, 180, 270, 0};
        int[] frontHint = {270, 180, 90, 0};
        for (int i = 0; i < degrees.length; i++) {
            assertEquals(display[i], CameraUtils.getCameraDisplayOrientation(degrees[i], 0));
            // The front preview is mirrored, which the platform's formula undoes.
            assertEquals(display[i], CameraUtils.getCameraDisplayOrientation(degrees[i], 1));
            assertEquals(backHint[i], CameraUtils.getOrientationHint(degrees[i], 0));
            assertEquals(frontHint[i], CameraUtils.getOrientationHint(degrees[i], 1));
        }

        // The shadow display takes a Surface constant, which getDeviceRotation must turn into
        // degrees.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        assertEquals(270, CameraUtils.getDeviceRotation(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void focusAreaIsTheTapSquareTurnedBackToTheSensorAndClamped() {
        View preview = new View(RuntimeEnvironment.getApplication());
        // Layout gives the view its 1000x2000 size without a screen, so tap positions have a width
        // and height to scale against.
        preview.layout(0, 0, 1000, 2000);

        // 100 px is 200 units across the 1000 px width and 100 units down the 2000 px height.
        assertArea(new Rect(-100, -50, 100, 50), CameraUtils.createFocusArea(500, 1000, preview, 0, 100));
        // A tap at the corner maps to (-1000, -1000), so the square would span -1100..-900 across
        // and -1050..-950 down. The parts below -1000 are cut off, leaving 100 by 50 units.
        assertArea(new Rect(-1000, -1000, -900, -950), CameraUtils.createFocusArea(0, 0, preview, 0, 100));
        // Top-left of a preview turned 90 degrees is the sensor's bottom-left.
        assertArea(new Rect(-1000, 900, -950, 1000), CameraUtils.createFocusArea(0, 0, preview, 90, 100));
        // Turned 180, the preview's top-right corner becomes the sensor's bottom-left, clipped in
        // the same way.
        assertArea(new Rect(-1000, 950, -900, 1000), CameraUtils.createFocusArea(1000, 0, preview, 180, 100));
        // At 90 or 270 the axes swap, so the clipped area is 50 units wide and 100 tall.
        assertArea(new Rect(950, 900, 1000, 1000), CameraUtils.createFocusArea(1000, 0, preview, 270, 100));
    }

    /**
     * Requires weight 1000, the highest a Camera.Area accepts.
     */
    private static void assertArea(Rect expected, Camera.Area area) {
        assertEquals(expected, area.rect);
        assertEquals(1000, area.weight);
    }

    /**
     * Package-visible so CameraHolderTest can register cameras too. Only facing and orientation
     * are set, and the other CameraInfo fields keep their defaults.
     */
    static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }
}
