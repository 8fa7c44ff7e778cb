package com.gmail.aosoan.download.sure;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * ClickableSpan that only takes the link color and does nothing on click.
 */
class PlainLinkSpan extends ClickableSpan {
    /**
     * Empty on purpose, so the span only styles the text.
     */
    @Override
    public void onClick(View widget) {
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Uses the paint's own link color. Super is not called, so there is no underline.
        ds.setColor(ds.linkColor);
    }
}
