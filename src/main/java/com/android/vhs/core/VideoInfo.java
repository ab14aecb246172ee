package com.android.vhs.core;

import java.io.Serializable;

/**
 * The clip's rotation in degrees and whether it is mirrored (front camera), read by processing
 * and playback; saved with the activity's state.
 */
public class VideoInfo implements Serializable {
    private final int rotation;
    private final boolean mirrored;

    /**
     * Both fields are final, so a copy saved with the activity's state and restored keeps the same
     * rotation and mirroring.
     */
    public VideoInfo(int rotation, boolean mirrored) {
        this.rotation = rotation;
        this.mirrored = mirrored;
    }

    public int getRotation() {
        return rotation;
    }

    public boolean isMirrored() {
        return mirrored;
    }
}
