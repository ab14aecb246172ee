package com.android.vhs.ui;

import android.view.View;

public class ButtonStyler {

    /**
     * Dims the view to half opacity while it is pressed.
     */
    public static void apply(View view) {
        // Replaces any touch listener already set on the view.
        view.setOnTouchListener(new PressAlphaTouchListener());
    }
}
