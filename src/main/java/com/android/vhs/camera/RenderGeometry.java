/*
 * Holds one shared pair of float buffers for drawing a full-screen quad: fixed vertex corners, and
 * texture coordinates rebuilt whenever the rotation or flips change. Each change replaces the
 * texture buffer with a new one, so a buffer already handed out keeps its old coordinates.
 */
package com.android.vhs.camera;

import com.android.vhs.effect.Rotation;
import com.android.vhs.effect.TexCoords;
import com.android.vhs.util.BufferUtils;

import java.nio.FloatBuffer;

public class RenderGeometry {
	private static final float[] vertexCoords;

	private FloatBuffer vertexBuffer;
	private FloatBuffer textureBuffer;
	private boolean flipVertical;
	private boolean flipHorizontal;

	static {
		// Four corners as x,y pairs in normalized device coordinates: bottom-left, bottom-right,
		// top-left, top-right.
		vertexCoords = new float[]{-1, -1, 1, -1, -1, 1, 1, 1};
	}

	private static RenderGeometry instance;

	static {
		instance = new RenderGeometry();
	}

	private RenderGeometry() {
		vertexBuffer = BufferUtils.createFloatBuffer(vertexCoords);
		textureBuffer = BufferUtils.createFloatBuffer(TexCoords.forRotation(Rotation.NORMAL, false, false));
	}

	public static RenderGeometry getInstance() {
		return instance;
	}

	public void setRotationDegrees(int rotation) {
		Rotation rot;

		// Only exact 90, 180 and 270 map to rotations; any other value, including negative values
		// or 360, falls back to NORMAL.
		switch (rotation) {
			case 90:
				rot = Rotation.ROTATION_90;
				break;
			case 180:
				rot = Rotation.ROTATION_180;
				break;
			case 270:
				rot = Rotation.ROTATION_270;
				break;
			default:
				rot = Rotation.NORMAL;
		}
		// Reuses the flip flags last stored by setRotation; both start false.
		textureBuffer = BufferUtils.createFloatBuffer(TexCoords.forRotation(rot, flipHorizontal, flipVertical));
	}

	public void setRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
		this.flipVertical = flipVertical;
		this.flipHorizontal = flipHorizontal;
		textureBuffer = BufferUtils.createFloatBuffer(TexCoords.forRotation(rotation, flipHorizontal, flipVertical));
	}

	public FloatBuffer getVertexBuffer() {
		return vertexBuffer;
	}

	public FloatBuffer getTextureBuffer() {
		return textureBuffer;
	}
}
