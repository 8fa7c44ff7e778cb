/*
 * Text view that calls invalidate after each drawable-state change, so it redraws whenever
 * pressed, focused or similar states change.
 */
package com.gmail.aosoan.download.sure;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class ResHeaderClickableTextView extends AppCompatTextView {
    public ResHeaderClickableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        invalidate();
    }
}
