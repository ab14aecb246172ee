package com.android.vhs.effect;

/**
 * Texture coordinates for RenderGeometry's quad (triangle-strip order: bottom-left, bottom-right,
 * top-left, top-right). Texture (0,0) is the picture's bottom-left corner.
 */
public class TexCoords {
    private static final float[] NORMAL = {0, 0, 1, 0, 0, 1, 1, 1};
    // Turned clockwise: the bottom-left of the screen shows the picture's bottom-right corner.
    private static final float[] ROTATED_90 = {1, 0, 1, 1, 0, 0, 0, 1};
    /**
     * Each corner takes its opposite: bottom-left shows the picture's top-right (1,1).
     */
    private static final float[] ROTATED_180 = {1, 1, 0, 1, 1, 0, 0, 0};
    /**
     * Bottom-left shows the picture's top-left (0,1), the counter-clockwise counterpart of
     * ROTATED_90.
     */
    private static final float[] ROTATED_270 = {0, 1, 0, 0, 1, 1, 1, 0};

    /**
     * The flips mirror the picture itself (before it is turned): flipHorizontal along its
     * vertical axis, flipVertical along its horizontal one.
     */
    public static float[] forRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] coords;
        switch (rotation) {
            case ROTATION_90:
                // Cloned so the flips below never change the shared tables.
                coords = ROTATED_90.clone();
                break;
            case ROTATION_180:
                coords = ROTATED_180.clone();
                break;
            case ROTATION_270:
                coords = ROTATED_270.clone();
                break;
            default:
                coords = NORMAL.clone();
        }
        for (int i = 0; i < coords.length; i += 2) {
            if (flipHorizontal) {
                // 1 - c mirrors within 0..1, e.g. 0.25 becomes 0.75; the picture's coordinates are
                // flipped, so the mirror comes before the turn.
                coords[i] = 1 - coords[i];
            }
            if (flipVertical) {
                coords[i + 1] = 1 - coords[i + 1];
            }
        }
        return coords;
    }
}
