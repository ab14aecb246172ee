/*
 * Plain button that applies the shared ButtonStyler when it is inflated from layout attributes.
 */
package com.android.vhs.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class FeedbackButton extends Button {

    public FeedbackButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        ButtonStyler.apply(this);
    }
}
