/*
 * Reports whether the platform offers immersive full screen, through one lazily created shared
 * instance.
 */
package com.android.vhs.core;

import android.content.Context;
import android.os.Build;

public class DisplayHelper {
    private static DisplayHelper instance;

    /**
     * The context is never read; every call after the first returns the same object.
     */
    public static DisplayHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DisplayHelper();
        }
        return instance;
    }

    /**
     * Immersive full screen (View.SYSTEM_UI_FLAG_IMMERSIVE*) came with KitKat.
     */
    public boolean isImmersiveModeAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
}
