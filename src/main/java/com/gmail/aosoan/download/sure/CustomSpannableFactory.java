/*
 * Singleton Spannable.Factory, reached through getInstance, that avoids allocating when it can.
 */
package com.gmail.aosoan.download.sure;

import android.text.Spannable;
import android.text.SpannableString;

import app.helpers.EmptySpannable;

// Returns Spannable input as is and a shared instance for empty text.
class CustomSpannableFactory extends Spannable.Factory {
    /**
     * Every empty input gets this same object.
     */
    static final EmptySpannable emptySpannable = new EmptySpannable();

    private static final CustomSpannableFactory INSTANCE = new CustomSpannableFactory();

    private CustomSpannableFactory() {
    }

    public static CustomSpannableFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public Spannable newSpannable(CharSequence source) {
        // No copy is made, so spans added to the result also land on the caller's object.
        if (source instanceof Spannable)
            return (Spannable) source;
        if (source.length() == 0)
            return emptySpannable;
        Spannable spannable = new SpannableString(source);
        return spannable;
    }
}
