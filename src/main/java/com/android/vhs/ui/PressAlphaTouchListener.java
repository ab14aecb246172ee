/*
 * Touch listener that dims a view to half opacity while it is pressed and restores full opacity on
 * release or cancel.
 */
package com.android.vhs.ui;

import android.view.MotionEvent;
import android.view.View;

final class PressAlphaTouchListener implements View.OnTouchListener {

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.setAlpha(0.5f);
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                v.setAlpha(1.0f);
                break;
        }

        // The event still goes to the view's own handler so clicks keep working, and returning
        // true consumes it.
        v.onTouchEvent(event);
        return true;
    }

}
