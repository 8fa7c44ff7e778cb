/*
 * A URLSpan that carries its own start and end offsets and a kind code. It draws only by setting a
 * color, which is 0 until setColor is called.
 */
package com.gmail.aosoan.download.sure;

import android.text.TextPaint;
import android.text.style.URLSpan;

public class LinkSpan extends URLSpan {
    public final int start;
    public final int end;
    
    public final int kind;
    private int color;

    public LinkSpan(String link, int start, int end, int kind) {
        super(link);
        this.start = start;
        this.end = end;
        this.kind = kind;
    }
    
    void setColor(int color) {
        this.color = color;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(color);
    }

}
