package com.android.vhs.effect;

import static org.junit.Assert.assertArrayEquals;

import com.android.vhs.camera.RenderGeometry;

import org.junit.Test;

import java.nio.FloatBuffer;

public class TexCoordsTest {

    /**
     * Each array lists the picture corner shown at the screen's bottom-left, bottom-right, top-left
     * and top-right, picture (0,0) being its bottom-left.
     */
    @Test
    public void turnsThePictureClockwiseAndMirrorsItBeforeTurning() {
        assertArrayEquals(new float[]{0, 0, 1, 0, 0, 1, 1, 1}, TexCoords.forRotation(Rotation.NORMAL, false, false), 0);
        assertArrayEquals(new float[]{1, 0, 1, 1, 0, 0, 0, 1}, TexCoords.forRotation(Rotation.ROTATION_90, false, false), 0);
        assertArrayEquals(new float[]{1, 1, 0, 1, 1, 0, 0, 0}, TexCoords.forRotation(Rotation.ROTATION_180, false, false), 0);
        assertArrayEquals(new float[]{0, 1, 0, 0, 1, 1, 1, 0}, TexCoords.forRotation(Rotation.ROTATION_270, false, false), 0);
        // mirrored left to right, then turned: the bottom-left corner lands at the screen's bottom-left
        assertArrayEquals(new float[]{0, 0, 0, 1, 1, 0, 1, 1}, TexCoords.forRotation(Rotation.ROTATION_90, true, false), 0);
        assertArrayEquals(new float[]{0, 1, 1, 1, 0, 0, 1, 0}, TexCoords.forRotation(Rotation.NORMAL, false, true), 0);
    }

    @Test
    public void renderGeometryKeepsTheFlipsWhenOnlyTheDegreesChange() {
        RenderGeometry geometry = RenderGeometry.getInstance();
        geometry.setRotation(Rotation.ROTATION_180, true, false);
        geometry.setRotationDegrees(90);
        assertArrayEquals(TexCoords.forRotation(Rotation.ROTATION_90, true, false), read(geometry.getTextureBuffer()), 0);
        // anything but 90, 180 or 270 is upright
        geometry.setRotationDegrees(-90);
        assertArrayEquals(TexCoords.forRotation(Rotation.NORMAL, true, false), read(geometry.getTextureBuffer()), 0);
        geometry.setRotation(Rotation.NORMAL, false, false);
    }

    private static float[] read(FloatBuffer buffer) {
        float[] values = new float[8];
        buffer.get(0, values);
        return values;
    }
}
