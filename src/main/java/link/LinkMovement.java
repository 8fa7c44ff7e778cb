/*
 * Maps a touch from screen position to a text offset. When a URLSpan covers that offset, the
 * link's text, start and URL go to the listener as a LinkInfo. Touches off a span fall through to
 * ArrowKeyMovementMethod, so selection still works there.
 */
package link;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Movement for selectable text with URL spans: a tap on a span reports the link to the listener
 * instead of opening it.
 */
public class LinkMovement extends ArrowKeyMovementMethod {

    public interface LinkClickListener {
        void onLinkClick(TextView view, LinkInfo info);
    }

    private LinkClickListener listener;

    public void setLinkClickListener(LinkClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            // Subtracting padding and adding scroll turns view coordinates into layout
            // coordinates; e.g. a touch at x 50 with 16 px left padding and no scroll is layout x
            // 34.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            if (layout != null) {
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);
                URLSpan[] spans = buffer.getSpans(off, off, URLSpan.class);
                if (spans.length > 0) {
                    if (action == MotionEvent.ACTION_UP && listener != null) {
                        URLSpan span = spans[0];
                        int start = buffer.getSpanStart(span);
                        int end = buffer.getSpanEnd(span);
                        listener.onLinkClick(widget, new LinkInfo(
                                buffer.subSequence(start, end).toString(), start, span.getURL()));
                    }
                    // Both the down and the up on a span are consumed, so the superclass never
                    // sees them; only the up reports the link.
                    return true;
                }
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
