package com.android.vhs;

public class Features {

    /**
     * False: this program processes video only through the EGL10 OffscreenRenderer, so
     * RecordedVideo always captures the legacy EGL10 context.
     */
    public static boolean supportsModernEgl() {
        // Constant, so every caller branching on it takes the EGL10 path.
        return false;
    }
}
