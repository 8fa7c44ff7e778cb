/*
 * Implements a Spannable that always stays empty: length is 0, toString is "", span setters are
 * ignored and span queries report no span, while the remaining reads go to an empty
 * SpannableString.
 */
package app.helpers;

import android.text.Spannable;
import android.text.SpannableString;

public class EmptySpannable implements Spannable {
    private final SpannableString spannableText = new SpannableString("");

    /**
     * The backing string is empty, so every index is out of range here.
     */
    public char charAt(int index) {
        return spannableText.charAt(index);
    }

    public int getSpanEnd(Object tag) {
        return -1;
    }

    public int getSpanFlags(Object tag) {
        return 0;
    }

    public int getSpanStart(Object tag) {
        return -1;
    }

    @SuppressWarnings("unchecked")
    public Object[] getSpans(int start, int end, Class type) {
        return spannableText.getSpans(start, end, type);
    }

    public int length() {
        return 0;
    }

    @SuppressWarnings("unchecked")
    public int nextSpanTransition(int start, int limit, Class type) {
        return spannableText.nextSpanTransition(start, limit, type);
    }

    public void removeSpan(Object span) {
    }

    /**
     * Spans are dropped, so getSpanStart and getSpanEnd keep reporting -1 for any tag.
     */
    public void setSpan(Object span, int start, int end, int flags) {
    }

    public CharSequence subSequence(int start, int end) {
        return spannableText.subSequence(start, end);
    }

    @Override
    public String toString() {
        return "";
    }
}
