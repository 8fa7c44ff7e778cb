/*
 * Text view that does not wrap lines and can be dragged in both directions. It reports its own
 * scroll range and extents to the scroll bar logic. The horizontal range is the widest line's
 * right edge, computed from the layout once and cached until an edit clears it. Saving turns the
 * scroll Y into a text position through LayoutUtil, and restoring maps that position back to a
 * line top, so the same line comes back on top.
 */
package com.gmail.aosoan.ciisaa.ui.widget;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import app.helpers.LayoutUtil;

/**
 * 横スクロール可能なTextView.
 */
public class ScrollableTextView extends AppCompatTextView {

    /**
     * コンストラクタ.
     *
     * @param context コンテキスト.
     * @param attrs 属性.
     */
    public ScrollableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setClickable(true);

        // Keeps each line unbroken so lines can be wider than the view, which is what gives a
        // horizontal range larger than the extent.
        setHorizontallyScrolling(true);

        setMovementMethod(ScrollingMovementMethod.getInstance());
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // An edit can change line widths, so the cache is marked stale and the next range
                // query measures the new layout.
                cachedScrollRange = -1;
            }
        };
        addTextChangedListener(textWatcher);
    }

    // マルチスレッド考慮しない
    private int cachedScrollRange = -1;

    /**
     * A cached value of -1 means not yet measured; any value of 0 or more is returned as is,
     * including 0 for empty text.
     */
    private int getHorizontalScrollRange()
    {
        final int cached;
        if( 0 <= (cached = cachedScrollRange) ){
            return cached;
        }
        Layout layout = getLayout();
        int linesCount = layout.getLineCount();
        float max = 0.f;
        for( int i = 0; i < linesCount; ++i )
        {
            float lineRight = layout.getLineRight(i);
            if( lineRight > max )
                max = lineRight;
        }
        // Adding 0.5 before the int cast rounds to nearest: a widest right edge of 123.4 gives
        // 123, and 123.6 gives 124. max starts at 0, so the range is never negative.
        final float maxF = max + 0.5f; // round
        return cachedScrollRange = (int)maxF;
    }

    @Override
    protected int computeHorizontalScrollExtent()
    {
        // Visible text width: a 400 px view with 10 px compound padding on each side and no
        // vertical bar gives 380.
        return getWidth() - getCompoundPaddingLeft()
                - getCompoundPaddingRight()
                - getVerticalScrollbarWidth()
        ;
    }

    @Override
    protected int computeHorizontalScrollRange()
    {
        return getHorizontalScrollRange();
    }

    @Override
    protected int computeVerticalScrollExtent()
    {
        return getHeight() - getCompoundPaddingTop()
                - getCompoundPaddingBottom()
                - getHorizontalScrollbarHeight()
        ;
    }

    /**
     * Parcel layout is the base state followed by one int, and the Parcel constructor reads them
     * in the order writeToParcel writes them. The int holds what LayoutUtil.getLineStartAtY
     * returned, not a pixel offset.
     */
    static class SavedState extends View.BaseSavedState
    {
        int scrollY;

        public SavedState(Parcel source) {
            super(source);

            this.scrollY = source.readInt();
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(scrollY);
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {

            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

    }

    // offset - 現在行の開始位置.
    @Override
    public void onRestoreInstanceState(Parcelable state)
    {
        // Needs an exact class match: any other Parcelable, including a subclass, goes to the base
        // class unchanged.
        if (state == null || !state.getClass().equals(SavedState.class))
        {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        // Restore the super class' state
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        // Reposition
        final int offset = savedState.scrollY;
        final ScrollableTextView view = this;
        // The lookup runs later on the UI thread rather than during restore. A negative line
        // leaves the scroll alone, a negative top is clamped to 0, and the horizontal scroll
        // always returns to 0.
        post(new Runnable() {
            @Override
            public void run() {
                int line = LayoutUtil.getLineForOffset(view, offset);

                if (line < 0)
                    return;

                int y = LayoutUtil.getLineTop(view, line);

                if (y < 0)
                    y = 0;

                view.scrollTo(0, y);
            }
        });
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        int offset = LayoutUtil.getLineStartAtY(this, getScrollY());

        SavedState savedState = new SavedState(superState);
        savedState.scrollY = offset;
        return savedState;
    }

}
