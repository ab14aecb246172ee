/*
 * SeekBar that is drawn and touched vertically, with maximum progress at the top. Measuring and
 * size changes swap width and height, and drawing rotates the canvas, so the base horizontal
 * layout runs along the view's height. Touch handling maps the finger's y position to progress
 * itself and reports the start and stop of tracking to the listener kept in changeListener.
 */
package com.android.vhs.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.shadiosta.vhsEditor.R;

public class VerticalSeekBar extends SeekBar {

    /**
     * Kept because onTouchEvent skips the base touch handling and must call the tracking callbacks
     * itself. Progress changes still reach the listener through the base class.
     */
    private SeekBar.OnSeekBarChangeListener changeListener;

    public VerticalSeekBar(Context context, AttributeSet attrs, int styleAttr) {
        super(context, attrs, styleAttr);
        tintProgressDrawable();
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        tintProgressDrawable();
    }

    public VerticalSeekBar(Context context) {
        super(context);
        tintProgressDrawable();
    }

    protected void tintProgressDrawable() {
        Drawable progressDrawable = getProgressDrawable();
        assert progressDrawable != null;

        // SRC_IN keeps the drawable's shape and paints it white.
        progressDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
    }

    // Width and height are swapped so the bar is laid out vertically.
    @Override
    protected synchronized final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        // After the -90 degree turn, shifting by the height moves the drawing back inside the view
        // bounds.
        canvas.translate(-getHeight(), 0);

        super.onDraw(canvas);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Example: with max 100 and height 400, y 100 gives 100 - 25 = 75. y 0 is the top
                // and gives max, and y equal to the height gives 0.
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                if (changeListener != null) {
                    changeListener.onStartTrackingTouch(this);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                break;

            case MotionEvent.ACTION_UP:
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                if (changeListener != null) {
                    changeListener.onStopTrackingTouch(this);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                if (changeListener != null) {
                    changeListener.onStopTrackingTouch(this);
                }
                break;
        }
        // Events are consumed while the bar is enabled. A disabled bar returns false and lets them
        // pass.
        return true;
    }

    @Override
    public final void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        changeListener = l;
        super.setOnSeekBarChangeListener(l);
    }

    @Override
    public final void setProgress(int progress) {
        super.setProgress(progress);
        // Re-runs the swapped size handling with the current size so the thumb is placed for the
        // new progress.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public void setThumb(Drawable thumb) {
        // Whatever drawable is passed in, the thumb becomes slider_zoom_filled tinted white.
        thumb = getResources().getDrawable(R.drawable.slider_zoom_filled);
        thumb.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        super.setThumb(thumb);
    }
}
