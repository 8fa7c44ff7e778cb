/*
 * A read-only Spanned over a char array whose spans are the LinkSpans, each giving its own range.
 * The MarkupSpans are stored but never reported as spans, and span lookups scan the link array.
 */
package com.gmail.aosoan.download.sure;

import android.text.Spanned;

import app.util.ArrayUtil;

import java.lang.reflect.Array;

public class SureExtra implements Spanned {
    public SureExtra(char[] chars, LinkSpan[] spans, MarkupSpan[] extraSpans) {
        this.chars = chars;
        this.spans = spans;
        this.extraSpans = extraSpans;
    }

    final char[] chars;
    final LinkSpan[] spans;
    final MarkupSpan[] extraSpans;
    private String cachedString;

    @Override
    public char charAt(int index) {
        return chars[index];
    }

    /**
     * This method and getSpanStart find the span by identity, not equals. Both return -1 when the
     * span is absent or there are no spans.
     */
    public int getSpanEnd(Object tag) {
        if (spans == null) return -1;

        for (LinkSpan span : spans) {
            if (span == tag) return span.end;
        }
        return -1;
    }

    /**
     * No flags are kept, so every span reports 0.
     */
    public int getSpanFlags(Object tag) {
        return 0;
    }

    public int getSpanStart(Object tag) {
        if (spans == null) return -1;

        for (LinkSpan span : spans) {
            if (span == tag) return span.start;
        }
        return -1;
    }

    @SuppressWarnings("unchecked")
    public Object[] getSpans(int queryStart, int queryEnd, Class kind) {
        if (queryStart >= queryEnd) {
            return ArrayUtil.emptyArray(kind);
        }
        if (kind == null) kind = Object.class;
        
        // A whole-text query for Object returns the link array itself rather than a copy, so
        // callers must not modify it.
        if (kind == Object.class && queryStart == 0 && queryEnd == chars.length) {
            return spans == null ? ArrayUtil.emptyArray(kind) : spans;
        }
        if (spans == null) {
            return ArrayUtil.emptyArray(kind);
        } else if (spans.length == 0) {
            return ArrayUtil.emptyArray(kind);
        }

        int count = 0;
        Object[] results = null;
        for (int i = 0, len = spans.length; i < len; i++) {
            LinkSpan span = spans[i];
            if (span.end <= queryStart || queryEnd <= span.start) continue;
            if (!kind.isInstance(span)) continue;

            if (count == 0) {
                // Sized for the worst case, then trimmed to count below, so the returned array has
                // the requested component type and no empty slots.
                results = (Object[]) Array.newInstance(kind, spans.length);
            }
            results[count++] = span;
        }

        if (count == 0) {
            return ArrayUtil.emptyArray(kind);
        }
        Object[] dest = (Object[]) Array.newInstance(kind, count);
        System.arraycopy(results, 0, dest, 0, count);
        return dest;
    }

    @Override
    public int length() {
        return chars.length;
    }

    /**
     * Scans all spans and returns the nearest start or end strictly between start and
     * limit. Returns limit when there is none.
     */
    @SuppressWarnings("unchecked")
    public int nextSpanTransition(int start, int limit, Class kind) {
        if (kind == null) kind = Object.class;

        if (spans == null) return limit;

        for (LinkSpan span : spans) {
            if (start < span.start && span.start < limit && kind.isInstance(span)) {
                limit = span.start;
            }
            if (start < span.end && span.end < limit && kind.isInstance(span)) {
                limit = span.end;
            }
        }
        return limit;
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        // Returns a plain String, so the links are not carried into the subsequence.
        return new String(chars, start, end - start);
    }

    @Override
    public String toString() {
        // Cached on the first call, so later writes into chars would not show here.
        if (cachedString == null) {
            cachedString = new String(chars, 0, chars.length);
        }
        return cachedString;
    }
}
