/*
 * Body text view of a ResView that forwards clicks to its owner, builds context-menu data and
 * outlines itself while touched. onTouchEvent records whether a touch is active and whether it
 * began with a URL span selected. The click listener skips the owner's onBodyClick for touches
 * that began that way. onDraw strokes a pressed-colour rectangle only while a touch is active and
 * no selection is shown. getContextMenuInfo packages the owner together with the selected link, if
 * there is one.
 */
package com.gmail.aosoan.download.sure;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.gmail.aosoan.colortheme.pref.AppPrefs;

import app.helpers.ThemeUtil;
import link.LinkInfo;

public class ResBodyTextView extends AppCompatTextView {
    private boolean pressed;
    private final Paint strokePaint = new Paint();
    private final int strokeWidth;
    private ResView ownerResView;
    /**
     * Captured on ACTION_DOWN, before the click fires after ACTION_UP, so a tap that starts while
     * a link is selected does not count as a body click.
     */
    private boolean selectionOnDown;

    public ResBodyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokePaint.setStyle(Paint.Style.STROKE);
        // The outline is 2 dp wide, rounded to whole pixels.
        strokeWidth = ThemeUtil.dpToPixelsRounded(context, 2);
        strokePaint.setStrokeWidth(strokeWidth);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isSelectionOnDown(ResBodyTextView.this)) {
                    if (getOwnerResView(ResBodyTextView.this) != null)
                        getOwnerResView(ResBodyTextView.this).onBodyClick();
                }
            }
        });
    }

    static boolean isSelectionOnDown(ResBodyTextView x) { return x.selectionOnDown; }
    static ResView getOwnerResView(ResBodyTextView x) { return x.ownerResView; }

    /**
     * True only when the current selection range overlaps at least one URLSpan.
     */
    boolean hasUrlSelection() {
        if (!hasSelection())
            return false;
        CharSequence text = getText();
        if (!(text instanceof Spanned))
            return false;
        Spanned spanned = (Spanned) text;
        return spanned
                .getSpans(getSelectionStart(), getSelectionEnd(), URLSpan.class)
                .length > 0;
    }

    static class SelectionContextInfo implements ContextMenu.ContextMenuInfo {
        final ResView owner;
        LinkInfo selection;

        SelectionContextInfo(ResView owner, LinkInfo selection) {
            this.owner = owner;
            this.selection = selection;
        }
    }

    @Override
    protected void drawableStateChanged() {
        // Invalidating lets onDraw add or remove the pressed outline as the drawable state
        // changes.
        super.drawableStateChanged();
        invalidate();
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        // The owner is always filled in. The selection stays null when nothing is selected, when
        // the text has no spans, or when no URL span overlaps the selection.
        SelectionContextInfo ret = new SelectionContextInfo(ownerResView,
                null);

        if (!hasSelection())
            return ret;
        CharSequence text = getText();
        if (!(text instanceof Spanned))
            return ret;

        Spanned spanned = (Spanned) text;

        int start = getSelectionStart();
        int end = getSelectionEnd();
        URLSpan[] spans = spanned.getSpans(start, end, URLSpan.class);
        if (spans.length == 0)
            return ret;

        // If several URL spans overlap, only the first one returned is used. The LinkInfo holds
        // the selected text, its start offset and that span's URL.
        URLSpan s = spans[0];
        String selected = spanned.subSequence(start, end).toString();
        String url = s.getURL();

        ret.selection = new LinkInfo(selected, start, url);
        return ret;
    }

    @Override
    protected void onDraw(Canvas cv) {
        super.onDraw(cv);

        // Don't touch a selection.
        if (isSelected() || hasUrlSelection())
            return;

        if (pressed && isPressed()) {
            strokePaint.setColor(AppPrefs.getPressedColor());
            // The inset keeps the centred stroke inside the view. For example, strokeWidth 5 gives
            // halfStroke 2 and r 3, a rectangle from (2,2) to (width-3, height-3).
            int halfStroke = strokeWidth / 2;
            int r = strokeWidth - halfStroke;
            cv.drawRect(halfStroke, halfStroke,
                    getWidth() - r, getHeight() - r,
                    strokePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // super runs first, so hasUrlSelection below sees the selection as the default handling
        // left it for this event.
        boolean ret = super.onTouchEvent(ev);

        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            pressed = true;
            selectionOnDown = hasUrlSelection();
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            pressed = false;
            break;
        }

        return ret;
    }

    void setOwnerResView(ResView v) {
        ownerResView = v;
    }
}
