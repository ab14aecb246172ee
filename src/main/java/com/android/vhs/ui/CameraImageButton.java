/*
 * Image button that applies the shared ButtonStyler on creation and shows its enabled state
 * through opacity.
 */
package com.android.vhs.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class CameraImageButton extends ImageButton {

    public CameraImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        ButtonStyler.apply(this);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // A disabled button draws at 30% opacity, and an enabled one is fully opaque.
        setAlpha(enabled ? 1.0f : 0.3f);
    }
}
