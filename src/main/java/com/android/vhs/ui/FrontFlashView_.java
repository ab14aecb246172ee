/*
 * Brightness overlay subclass that takes part in the HasViews view-lookup protocol of
 * AndroidAnnotations. Each constructor gives the instance its own OnViewChangedNotifier.
 * onFinishInflate fires that notifier, passing this view, so registered listeners can look up
 * children through internalFindViewById.
 */
package com.android.vhs.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FrontFlashView_ extends BrightnessOverlayView implements HasViews {
    /**
     * Guards onFinishInflate so the notifier fires at most once per instance, even if inflation
     * finishes again.
     */
    private boolean alreadyInflated_;
    private final OnViewChangedNotifier onViewChangedNotifier_;

    public FrontFlashView_(Context context) {
        super(context);
        this.alreadyInflated_ = false;
        this.onViewChangedNotifier_ = new OnViewChangedNotifier();
        init_();
    }

    public FrontFlashView_(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.alreadyInflated_ = false;
        this.onViewChangedNotifier_ = new OnViewChangedNotifier();
        init_();
    }

    public FrontFlashView_(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        this.alreadyInflated_ = false;
        this.onViewChangedNotifier_ = new OnViewChangedNotifier();
        init_();
    }

    // Briefly installs this view's notifier, then restores the previous one.
    private void init_() {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier_);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Searches only this view and its descendants.
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        if (!this.alreadyInflated_) {
            this.alreadyInflated_ = true;
            this.onViewChangedNotifier_.notifyViewChanged(this);
        }
        // Listeners are notified before the base class finishes inflation.
        super.onFinishInflate();
    }
}
