/*
 * Checks that CameraHolder picks the first registered camera with the asked facing and opens it.
 * When no camera faces that way, it gives -1 and opens nothing.
 */
package com.android.vhs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraHolderTest {
    /**
     * The cameras the holder sees are those each test adds to ShadowCamera through
     * CameraUtilsTest.addCamera.
     */
    private final CameraHolder holder = CameraHolder.getInstance(RuntimeEnvironment.getApplication());

    @Test
    public void choosesTheFirstCameraFacingTheWayAsked() {
        CameraUtilsTest.addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        CameraUtilsTest.addCamera(1, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        // A second back camera shows that the search stops at id 1, the first match, rather than
        // taking the last.
        CameraUtilsTest.addCamera(2, Camera.CameraInfo.CAMERA_FACING_BACK, 90);

        assertEquals(0, holder.getCameraId(true));
        assertEquals(1, holder.getCameraId(false));
        assertNotNull(holder.openCamera(false));
        // The shadow records the opened id, confirming that openCamera(false) used id 1.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void noCameraFacingTheWayAskedOpensNothing() {
        // Only a back camera exists here, so a front lookup has nothing to match.
        CameraUtilsTest.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);

        assertEquals(-1, holder.getCameraId(true));
        assertNull(holder.openCamera(true));
    }
}
