/*
 * Main-thread handler that drives the auto-repeat of a RepeatTouchListener. Each message marks a
 * long press, fires onRepeat and schedules the next message.
 */
package com.android.vhs.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class RepeatHandler extends Handler {

    final RepeatTouchListener owner;

    RepeatHandler(RepeatTouchListener owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        owner.longPressed = true;
        owner.onRepeat();
        owner.repeatHandler.sendEmptyMessageDelayed(0, owner.delayMillis);
        // Repeat faster the longer the touch is held, down to 100 ms.
        owner.delayMillis = Math.max(100, owner.delayMillis - 20);
    }

}
