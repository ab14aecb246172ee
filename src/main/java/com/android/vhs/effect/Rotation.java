package com.android.vhs.effect;

/**
 * How far the picture is turned clockwise on the display.
 */
public enum Rotation {
    /**
     * Each value is turned 90 degrees further than the one before it.
     */
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270
}
