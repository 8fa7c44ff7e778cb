/*
 * Movement method that turns touches on a ClickableSpan into a single link-click notification and
 * filters out double taps. onTouchEvent maps each DOWN, UP or CANCEL to a text offset. A DOWN on a
 * link highlights its span, and the following UP reports the click to the listener and records the
 * tap time. A DOWN that arrives within the double-tap timeout of that recorded time makes the
 * following UP skip the click. The lastTapTime and doubleTapped fields carry this state between
 * events, initialize resets both, and touches off a link or with other actions go to the standard
 * Touch handling.
 */
package com.gmail.aosoan.download.sure;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

import android.text.method.BaseMovementMethod;

/**
 * クリック可能なリンクを処理するクラスです。
 */
class ClickableLinkMovement extends BaseMovementMethod {
    interface OnLinkClickListener {
        void onLinkClick(TextView view);
    }

    private OnLinkClickListener clickListener;

    /**
     * Event time of the last UP that was reported as a click; it is zero after initialize or a
     * cancel.
     */
    private long lastTapTime;

    /**
     * Set by a DOWN that came too soon after lastTapTime so that the matching UP skips the click;
     * cleared once that UP has been handled.
     */
    private boolean doubleTapped;

    void setClickListener(OnLinkClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public boolean canSelectArbitrarily() {
        return true;
    }

    @Override
    public void initialize(TextView widget, Spannable text) {
        super.initialize(widget, text);
        this.lastTapTime = 0;
        this.doubleTapped = false;
    }

    @Override
    public boolean onTouchEvent(
        TextView widget,
        Spannable text,
        MotionEvent event) {
        int operation = event.getAction();
        if (operation == MotionEvent.ACTION_UP
            || operation == MotionEvent.ACTION_DOWN
            || operation == MotionEvent.ACTION_CANCEL) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Subtracting the total padding turns view coordinates into layout coordinates before
            // the offset lookup.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int offset =
                layout.getOffsetForHorizontal(line, x);
            ClickableSpan[] links = text.getSpans(offset, offset,
                ClickableSpan.class);

            if (links.length > 0) {
                ClickableSpan span = links[0];
                int start = text.getSpanStart(span);
                int end = text.getSpanEnd(span);
                if (operation == MotionEvent.ACTION_DOWN) {
                    long duration =
                        ViewConfiguration.getDoubleTapTimeout();
                    // Example: an UP recorded at 1000 ms and a DOWN at 1200 ms count as a double
                    // tap whenever the platform timeout exceeds 200 ms.
                    if ((event.getEventTime() - lastTapTime) < duration) {
                        doubleTapped = true;
                        return true;
                    }
                    Selection.setSelection(text, start, end);
                } else if (operation == MotionEvent.ACTION_UP) {
                    if (!doubleTapped) {
                        if (clickListener != null) {
                            clickListener.onLinkClick(widget);
                        }
                        Selection.removeSelection(text);
                        lastTapTime = event.getEventTime();
                    }
                } else if (operation == MotionEvent.ACTION_CANCEL) {
                    Selection.removeSelection(text);
                    lastTapTime = 0;
                    doubleTapped = false;
                    return true;
                } else {
                    return true;
                }
                doubleTapped = false;
                return true;
            } else {
                Selection.removeSelection(text);
            }
        }
        return Touch.onTouchEvent(widget, text, event);
    }
}
