/*
 * Tells a tap from a hold. A short press calls onClick, while holding calls onRepeat again and
 * again through a RepeatHandler that posts to the main looper.
 */
package com.android.vhs.ui;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

public abstract class RepeatTouchListener implements View.OnTouchListener {

    Handler repeatHandler = new RepeatHandler(this, Looper.getMainLooper());

    /**
     * Example: the first repeat fires 500 ms after touch down. Later ones follow after 200, 180,
     * 160, 140 and 120 ms, then every 100 ms.
     */
    int delayMillis = 200;

    boolean longPressed;

    protected abstract void onRepeat();

    protected abstract void onClick();

    public RepeatTouchListener() {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                delayMillis = 200;
                repeatHandler.sendEmptyMessageDelayed(0, 500);
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                repeatHandler.removeMessages(0);
                // onClick fires only if no repeat ran during this press. The flag is then cleared
                // for the next touch.
                if (!longPressed) {
                    onClick();
                }
                longPressed = false;
                break;
        }

        // Every event is consumed, so the view's own click handling never sees it.
        return true;
    }
}
