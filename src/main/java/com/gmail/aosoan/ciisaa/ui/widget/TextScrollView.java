/*
 * ScrollView that saves its vertical position as a text position within its single TextView child.
 * On restore it scrolls to the top of the line holding that position. Saving takes this path only
 * when there is exactly one child and it is a TextView. Otherwise the plain base state is
 * returned, which restore recognizes by its class and hands to the base class.
 */
package com.gmail.aosoan.ciisaa.ui.widget;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import app.helpers.LayoutUtil;

public class TextScrollView extends ScrollView {
    public TextScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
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
        // Deferred with post so the child lookup and scroll run later on the UI thread. The child
        // is cast to TextView, a negative line leaves the scroll alone, and a negative top is
        // clamped to 0.
        post(new Runnable() {
            @Override
            public void run() {
                TextView view = (TextView) TextScrollView.this.getChildAt(0);

                if (view != null)
                {
                    int line = LayoutUtil.getLineForOffset(view, offset);

                    if (line < 0)
                        return;

                    int y = LayoutUtil.getLineTop(view, line);

                    if (y < 0)
                        y = 0;

                    TextScrollView.this.scrollTo(0, y);
                }
            }
        });
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        if (this.getChildCount() != 1)
        {
            // Must have exactly one child
            return superState;
        }

        View child = this.getChildAt(0);

        if (!(child instanceof TextView))
        {
            // Must contain a text view
            return superState;
        }

        TextView tv = (TextView) child;

        // Stores a text position rather than pixels, so the line is looked up again in whatever
        // layout the child has at restore time.
        int offset = LayoutUtil.getLineStartAtY(tv, this.getScrollY());

        SavedState savedState = new SavedState(superState);
        savedState.scrollY = offset;
        return  savedState;
    }

    /**
     * Base state followed by one int, read back in the same order they are written.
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
}
