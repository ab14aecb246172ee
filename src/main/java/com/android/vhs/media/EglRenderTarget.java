package com.android.vhs.media;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.android.vhs.camera.RenderGeometry;
import com.android.vhs.codec.RenderContext;
import com.android.vhs.effect.Rotation;
import com.android.vhs.effect.TexCoords;
import com.android.vhs.effect.VhsLook;
import com.android.vhs.util.BufferUtils;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Processing's drawing, on OffscreenRenderer's pbuffer: each decoded frame goes through the VHS
 * look with the colours as Y, U, V, is read back and handed with its time to the RenderContext.
 */
public class EglRenderTarget {
    private final int width;
    private final int height;
    private final RenderContext rc;
    private final FloatBuffer texCoords;
    private final float[] texMatrix = new float[16];
    private final ByteBuffer pixels;

    private int program;
    private int textureId;

    /**
     * orientation is the clip's clockwise rotation for display (0, 90, 180, 270) and width/height
     * are the turned picture's; flip mirrors the upright clip left to right (front camera).
     */
    public EglRenderTarget(int width, int height, int orientation, boolean flip, RenderContext rc) {
        // width and height must match the pbuffer; glReadPixels reads exactly this rectangle.
        this.width = width;
        this.height = height;
        this.rc = rc;
        // The decoder's rows are drawn and read back top first, which mirrors the geometry
        // vertically, so a clockwise turn takes the counter-clockwise coordinates.
        Rotation rotation;
        switch (orientation) {
            case 90:
                rotation = Rotation.ROTATION_270;
                break;
            case 180:
                rotation = Rotation.ROTATION_180;
                break;
            case 270:
                rotation = Rotation.ROTATION_90;
                break;
            default:
                rotation = Rotation.NORMAL;
        }
        // The mirror comes before the turn: a turned clip is mirrored along its other axis, so the
        // upright picture is mirrored left to right.
        boolean turned = rotation == Rotation.ROTATION_90 || rotation == Rotation.ROTATION_270;
        // E.g. orientation 90 with flip gives ROTATION_270 with the vertical flip.
        texCoords = BufferUtils.createFloatBuffer(TexCoords.forRotation(rotation, flip && !turned, flip && turned));
        // Identity instead of a SurfaceTexture transform; the turn and the mirror are all in
        // texCoords.
        Matrix.setIdentityM(texMatrix, 0);
        // RGBA, 4 bytes a pixel: 1280 by 720 gives 3,686,400 bytes. A heap buffer, so array() can
        // hand the bytes on.
        pixels = ByteBuffer.allocate(width * height * 4);
    }

    /**
     * Needs the EGL context current.
     */
    public void setup() {
        // YUV output: the bytes read back hold Y, U, V in R, G, B and 255 in A.
        program = VhsLook.createProgram(true);
        textureId = VhsLook.createTexture();
        checkGlError("setup");
    }

    public int getTextureId() {
        return textureId;
    }

    public void drawFrame(long nsecs) {
        // The viewport is set on every frame so it covers the whole area read back.
        GLES20.glViewport(0, 0, width, height);
        VhsLook.draw(program, textureId, RenderGeometry.getInstance().getVertexBuffer(), texCoords, texMatrix, nsecs);
        // glReadPixels writes from the buffer's position, so it is rewound to 0.
        pixels.clear();
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        // Checked before encoding, so a failed draw or read never reaches the RenderContext.
        checkGlError("drawFrame");
        // The same array is handed over every frame and overwritten by the next drawFrame.
        rc.encodeFrame(pixels.array(), nsecs);
    }

    public void checkGlError(String msg) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new RuntimeException(msg + ": glError 0x" + Integer.toHexString(error));
        }
    }
}
