package com.android.vhs.effect;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.android.vhs.camera.CameraMessageHandler;
import com.android.vhs.camera.PreviewHandler;
import com.android.vhs.camera.RenderGeometry;
import com.android.vhs.codec.RecordedVideo;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of one GLSurfaceView: the frames of its SurfaceTexture (camera preview or playback)
 * are drawn through the VHS look with RenderGeometry's quad and rotation.
 */
public class GlViewHolder implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
    private final GLSurfaceView view;
    private final PreviewHandler previewHandler;
    private final CameraMessageHandler messageHandler;

    private final float[] texMatrix = new float[16];
    /**
     * Draw times count from construction, so uTime starts near zero for each view.
     */
    private final long startTime = System.nanoTime();
    private SurfaceTexture surfaceTexture;
    private int program;
    private int textureId;
    private boolean frameDrawn;

    public GlViewHolder(GLSurfaceView view, PreviewHandler previewHandler, CameraMessageHandler messageHandler) {
        this.view = view;
        this.previewHandler = previewHandler;
        this.messageHandler = messageHandler;
        // Must come before setRenderer; GLSurfaceView throws if the version is set once a renderer
        // exists.
        view.setEGLContextClientVersion(2);
        view.setRenderer(this);
        // Must follow setRenderer; a frame is drawn only on requestRender, which onFrameAvailable
        // leads to through the activity.
        view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Runs on the GL thread, so the program and texture belong to this view's context; the
        // preview keeps RGB output.
        program = VhsLook.createProgram(false);
        textureId = VhsLook.createTexture();
        // The SurfaceTexture fills textureId, so the texture has to exist first.
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(this);
        // The producer gets the SurfaceTexture only once the program and texture are ready to draw
        // it.
        previewHandler.sendSurfaceTexture(surfaceTexture);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Latches the newest frame; the transform read next belongs to that frame, so this order
        // is needed.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(texMatrix);
        RenderGeometry geometry = RenderGeometry.getInstance();
        VhsLook.draw(program, textureId, geometry.getVertexBuffer(), geometry.getTextureBuffer(), texMatrix,
                System.nanoTime() - startTime);
        // The preview start message goes out once, on the first draw.
        if (!frameDrawn) {
            frameDrawn = true;
            previewHandler.sendStartPreview();
        }
    }

    /**
     * Comes on any thread; the activity answers with requestRender.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        messageHandler.sendFrameAvailable();
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public void requestRender() {
        view.requestRender();
    }

    /**
     * rotationDegrees is the camera's clockwise display orientation; the front camera's picture is
     * mirrored before it is turned, as the platform's preview does.
     */
    public void setCameraRotation(Camera camera, final int rotationDegrees, final boolean front, final boolean flip) {
        // Run on the GL thread, so the geometry changes between draws, never during one.
        view.queueEvent(new Runnable() {
            @Override
            public void run() {
                // setRotationDegrees keeps the flips set just before
                RenderGeometry.getInstance().setRotation(Rotation.NORMAL, front, flip);
                RenderGeometry.getInstance().setRotationDegrees(rotationDegrees);
            }
        });
    }

    /**
     * Hands this view's EGL context to processing, which shares it.
     */
    public void captureContext() {
        // Only on the GL thread is this view's EGL context current, so the capture runs there.
        view.queueEvent(new Runnable() {
            @Override
            public void run() {
                messageHandler.sendResultMessage(RecordedVideo.capture());
            }
        });
    }
}
