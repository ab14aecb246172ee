/*
 * Shows a translucent overlay while forcing the window's screen brightness to full, and hides it
 * while restoring the brightness the window had when the view was built. fadeIn and fadeOut share
 * one animator field, and each cancels any running fade first so only one animator drives alpha at
 * a time. The view's context must be an Activity, because the window is reached through a cast.
 */
package com.android.vhs.ui;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;

public class BrightnessOverlayView extends View {

    /**
     * Window brightness read at construction, and written back by hide and fadeOut.
     */
    private float originalBrightness;

    private ObjectAnimator animator;

    public BrightnessOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        saveBrightness();
    }

    public BrightnessOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        saveBrightness();
    }

    public BrightnessOverlayView(Context context) {
        super(context);
        saveBrightness();
    }

    private void saveBrightness() {
        originalBrightness = ((Activity)getContext()).getWindow().getAttributes().screenBrightness;
    }

    private void setWindowBrightness(float brightness) {
        Activity activity = (Activity) getContext();
        final WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.screenBrightness = brightness;
        activity.getWindow().setAttributes(lp);
    }

    public void hide() {
        setVisibility(GONE);
        setAlpha(0.0f);
        setWindowBrightness(originalBrightness);
    }

    public void fadeIn(boolean noAnimation) {
        // Cancelling a running fade-out also fires its end callback, which sets GONE. The VISIBLE
        // set below comes after that, so the overlay still shows.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }

        setWindowBrightness(1.0f);

        if (noAnimation) {
            setVisibility(VISIBLE);
            setAlpha(0.6f);
        } else {
            setVisibility(VISIBLE);
            setAlpha(0.0f);

            animator = ObjectAnimator.ofFloat(this, "alpha", 0.6f);
            animator.setDuration(500);
            animator.start();
        }
    }

    public void fadeOut(boolean noAnimation) {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }

        setWindowBrightness(originalBrightness);

        if (noAnimation) {
            setVisibility(GONE);
            setAlpha(0.0f);
        } else {
            // Scale the fade duration by how visible the overlay currently is.
            int duration = (int) (500 * getAlpha() / 0.6f);
            // Example: at alpha 0.3 the fade takes 500 * 0.3 / 0.6 = 250 ms. A fully shown overlay
            // takes 500 ms, and one already at alpha 0 takes 0 ms.
            animator = ObjectAnimator.ofFloat(this, "alpha", 0.0f);
            animator.setDuration(duration);
            // Visibility becomes GONE only when the animation ends, so the view stays visible
            // while it fades.
            animator.addListener(new HideOnAnimationEndListener(this));
            animator.start();
        }
    }
}
