/*
 * Animator listener that sets an overlay view to GONE when its animation ends. Start, cancel and
 * repeat events are ignored.
 */
package com.android.vhs.ui;

import android.animation.Animator;
import android.view.View;

class HideOnAnimationEndListener implements Animator.AnimatorListener {

    final BrightnessOverlayView view;

    HideOnAnimationEndListener(BrightnessOverlayView view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The platform's cancel() also ends an animation, so this runs after a cancelled fade as
        // well as a finished one.
        view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

}
