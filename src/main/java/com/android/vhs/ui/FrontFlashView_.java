package com.android.vhs.ui;

import android.content.Context;
import android.util.AttributeSet;

public final class FrontFlashView_ extends BrightnessOverlayView implements c.a.a.c.a_2 {
    private boolean alreadyInflated_;
    private final c.a.a.c.c_2 onViewChangedNotifier_;

    public FrontFlashView_(Context context) {
        super(context);
        this.alreadyInflated_ = false;
        this.onViewChangedNotifier_ = new c.a.a.c.c_2();
        uiThreadExec();
    }

    public FrontFlashView_(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.alreadyInflated_ = false;
        this.onViewChangedNotifier_ = new c.a.a.c.c_2();
        uiThreadExec();
    }

    public FrontFlashView_(Context context, AttributeSet attributeSet, int n) {
        super(context, attributeSet, n);
        this.alreadyInflated_ = false;
        this.onViewChangedNotifier_ = new c.a.a.c.c_2();
        uiThreadExec();
    }

    // Briefly installs this view's notifier, then restores the previous one.
    private void uiThreadExec() {
        // The static setter returns the notifier that was installed before, so it can be put back.
        c.a.a.c.c_2 previousNotifier = c.a.a.c.c_2.a(this.onViewChangedNotifier_);
        c.a.a.c.c_2.a(previousNotifier);
    }

    @Override
    public void onFinishInflate() {
        // The flag makes the notifier run once, even if inflation finishes more than once.
        if (!this.alreadyInflated_) {
            this.alreadyInflated_ = true;
            this.onViewChangedNotifier_.a(this);
        }
        super.onFinishInflate();
    }
}
