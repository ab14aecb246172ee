package com.android.vhs.effect;

import static org.junit.Assert.assertArrayEquals;

import com.android.vhs.camera.RenderGeometry;
import com.android.vhs.media.EglRenderTarget;

import org.junit.Test;

import java.lang.reflect.Field;
import java.nio.FloatBuffer;

public class TexCoordsTest {

    /**
     * Processing reads its rows back top first, so the corners it takes for the saved picture's
     * top-left, top-right, bottom-left and bottom-right are those listed for the screen's
     * bottom-left, bottom-right, top-left and top-right; the clip's (0,0) is its first row's left end.
     */
    @Test
    public void processingMirrorsAnUprightFrontCameraClipLeftToRight() throws Exception {
        // filmed upright with the front camera: turned 270 for display, then mirrored, the saved
        // picture's top-left shows the clip's bottom-right (last row's right end); unturned, the
        // first row's right end
        assertArrayEquals(new float[]{1, 1, 1, 0, 0, 1, 0, 0}, processingCoords(270), 0);
        assertArrayEquals(new float[]{1, 0, 0, 0, 1, 1, 0, 1}, processingCoords(0), 0);
    }

    private static float[] processingCoords(int orientation) throws Exception {
        // The private field is read by reflection, so renaming it breaks this test only at run
        // time.
        Field field = EglRenderTarget.class.getDeclaredField("texCoords");
        field.setAccessible(true);
        return read((FloatBuffer) field.get(new EglRenderTarget(4, 4, orientation, true, null)));
    }

    @Test
    public void renderGeometryKeepsTheFlipsWhenOnlyTheDegreesChange() {
        RenderGeometry geometry = RenderGeometry.getInstance();
        geometry.setRotation(Rotation.ROTATION_180, true, false);
        geometry.setRotationDegrees(90);
        // The flips set by setRotation must survive a later setRotationDegrees.
        assertArrayEquals(TexCoords.forRotation(Rotation.ROTATION_90, true, false), read(geometry.getTextureBuffer()), 0);
        // anything but 90, 180 or 270 is upright
        geometry.setRotationDegrees(-90);
        assertArrayEquals(TexCoords.forRotation(Rotation.NORMAL, true, false), read(geometry.getTextureBuffer()), 0);
        // RenderGeometry.getInstance() is shared, so this resets it to upright and unflipped to
        // keep the state out of other tests.
        geometry.setRotation(Rotation.NORMAL, false, false);
    }

    private static float[] read(FloatBuffer buffer) {
        float[] values = new float[8];
        // The absolute bulk get reads the four corners' (s, t) pairs without moving the buffer's
        // position.
        buffer.get(0, values);
        return values;
    }
}
