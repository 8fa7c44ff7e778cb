/*
 * Header layout of a ResView that sends each click to its owner's onHeaderClick and gives the
 * context menu a HeaderContextInfo naming that owner. While a touch is in progress and the view
 * also reports itself pressed, onDraw strokes a 2 dp outline in the pressed colour, inset to stay
 * within the bounds. A selected view draws no outline.
 */
package com.gmail.aosoan.download.sure;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.gmail.aosoan.colortheme.pref.AppPrefs;

import app.helpers.ThemeUtil;

public class ResHeaderView extends RelativeLayout {
    private boolean pressed;
    private final Paint strokePaint = new Paint();
    private final int strokeWidth;
    private ResView ownerResView;

    public ResHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokeWidth = ThemeUtil.dpToPixelsRounded(context, 2);
        strokePaint.setStrokeWidth(strokeWidth);
        // Clicks are ignored until setOwnerResView has supplied an owner.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getOwnerResView(ResHeaderView.this) != null)
                    getOwnerResView(ResHeaderView.this).onHeaderClick();
            }
        });
    }

    static ResView getOwnerResView(ResHeaderView x) { return x.ownerResView; }

    /**
     * Carries only the owning ResView, with no position or text.
     */
    static class HeaderContextInfo implements ContextMenu.ContextMenuInfo {
        final ResView owner;

        HeaderContextInfo(ResView owner) {
            this.owner = owner;
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Redraws so the outline appears and disappears as the pressed state changes.
        invalidate();
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return new HeaderContextInfo(ownerResView);
    }

    @Override
    protected void onDraw(Canvas cv) {
        super.onDraw(cv);

        if (isSelected())
            return;

        // Both flags are needed: pressed follows the raw touch stream, while isPressed is the
        // framework state, which may clear during a touch.
        if (pressed && isPressed()) {
            strokePaint.setColor(AppPrefs.getPressedColor());
            int halfStroke = strokeWidth / 2;
            int r = strokeWidth - halfStroke;
            cv.drawRect(halfStroke, halfStroke,
                    getWidth() - r, getHeight() - r,
                    strokePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Unlike the body view, the flag here is updated before super.onTouchEvent runs.
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            pressed = true;
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            pressed = false;
            break;
        }
        return super.onTouchEvent(ev);
    }

    void setOwnerResView(ResView v) {
        ownerResView = v;
    }
}
