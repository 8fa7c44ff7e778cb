/*
 * Maps between character offsets, vertical pixel positions and lines of a TextView's layout,
 * returning -1 whenever the view has no layout yet.
 */
package app.helpers;

import android.text.Layout;
import android.widget.TextView;

public abstract class LayoutUtil {
    public static int getLineForOffset(TextView view, int offset) {
        Layout layout = view.getLayout();
        if (layout == null) {
            return -1;
        }
        return layout.getLineForOffset(offset);
    }

    public static int getLineStartAtY(TextView view, int y) {
        Layout layout = view.getLayout();
        if (layout == null) {
            return -1;
        }
        // The y position picks a line, and the result is that line's first character offset rather
        // than the line number.
        int line = layout.getLineForVertical(y);
        return layout.getLineStart(line);
    }

    public static int getLineTop(TextView view, int line) {
        Layout layout = view.getLayout();
        if (layout == null) {
            return -1;
        }
        return layout.getLineTop(line);
    }
}
