package com.gmail.aosoan.download.sure;

/**
 * A "&gt;&gt;first-last" reference anchor in a post body. type is the offset in the body text where
 * the anchor starts, the key that SureItem.findMarkup looks up.
 */
public class MarkupSpan {
    public final int first;
    public final int last;
    public final int type;

    public MarkupSpan(int first, int last, int type) {
        this.first = first;
        this.last = last;
        this.type = type;
    }
}
