/*
 * List row that shows one Subject: a title, the body text with an optional highlight, a count and
 * a date line. Style settings are tracked by static version counters that markFontChanged,
 * markPaddingChanged and refreshColorStyle increase. Each view remembers the versions it last
 * applied, and refresh reapplies only what has changed since. bind must run before refresh or
 * display, because it finds the child views, stores the PostCountMap and applies the current fonts
 * and padding. display then picks colors from the subject's flags and fills the four text views.
 */
package com.gmail.aosoan.subjects;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.base.ResourceIds;
import app.base.ViewIds;
import com.gmail.aosoan.colortheme.pref.AppPrefs;
import com.gmail.aosoan.download.sure.ThreadItem;

public class SubjectView extends RelativeLayout {

    TextView titleView;
    TextView bodyView;
    TextView countView;
    TextView dateView;

    /**
     * Supplies the per-name counts and items used for the count text and for the selected text
     * color.
     */
    private PostCountMap adapter;

    /**
     * The last applied values, compared by identity, so setTextColor is skipped when the same
     * object comes back.
     */
    private ColorStateList cachedTextColor;
    private AppPrefs.ButtonColors cachedTextColors;
    private Drawable normalBackground;
    private Drawable selectedBackground;
    private Drawable otherBackground;

    /**
     * The versions this view last applied, compared with the static counters in refresh.
     */
    private int seenFontVersion;
    private int seenPaddingVersion;
    private int seenColorVersion;

    /**
     * Shared by all instances, so one increase marks every view as out of date.
     */
    private static int fontVersion;
    private static int paddingVersion;
    private static int colorVersion;

    /**
     * Reused by display to build the count text without a new builder on each call; all instances
     * share it.
     */
    private static final StringBuilder sharedBuilder = new StringBuilder();

    public SubjectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Helpers
     */

    private void resetCachedValues() {
        // Clearing the caches forces the next applyColors to set the text colors again. The fresh
        // drawables also differ from the current background, so the background is replaced.
        cachedTextColor = null;
        cachedTextColors = null;
        normalBackground = AppPrefs.createDefaultDrawable();
        selectedBackground = AppPrefs.createQuaternaryDrawable();
        otherBackground = AppPrefs.createTertiaryDrawable();
    }

    /**
     * The body view gets the title typeface and scale; the other three views share the detail
     * typeface and size. Recording fontVersion lets refresh skip this until the next change.
     */
    private void applyFonts() {
        Typeface titleTypeface = AppPrefs.getTitleTypeface();
        bodyView.setTypeface(titleTypeface);
        float titleFontSize = AppPrefs.getTitleScale();
        bodyView.setTextSize(titleFontSize);

        Typeface detailTypeface = AppPrefs.getDetailTypeface();
        titleView.setTypeface(detailTypeface);
        countView.setTypeface(detailTypeface);
        dateView.setTypeface(detailTypeface);
        float detailFontSize = AppPrefs.getLineSpacing();
        titleView.setTextSize(detailFontSize);
        countView.setTextSize(detailFontSize);
        dateView.setTextSize(detailFontSize);

        seenFontVersion = fontVersion;
    }

    private void applyPadding() {
        int paddingSize = AppPrefs.getPreviewSize();
        // The top gets the odd pixel: a size of 7 gives 4 on top and 3 at the bottom. Left and
        // right padding keep their values.
        int bottomPadding = paddingSize / 2;
        setPadding(getPaddingLeft(), paddingSize - bottomPadding, getPaddingRight(), bottomPadding);
        seenPaddingVersion = paddingVersion;
    }

    private void applyColors(Subject subject) {
        // Bit 1 selects the selected style and bit 2 the other one; selected wins when both are
        // set.
        boolean isSelected = (subject.flags & 1) != 0;
        boolean isOther = (subject.flags & 2) != 0;

        Drawable targetBackground =
                isSelected ? selectedBackground : (isOther ? otherBackground : normalBackground);
        if (getBackground() != targetBackground) {
            setBackgroundDrawable(targetBackground);
        }

        AppPrefs.TabColors tabColors = AppPrefs.getTabColors();
        ColorStateList textColor;

        if (isSelected) {
            // For a selected subject, the item's bit 8 picks the second color over the first;
            // adapter must hold an item for the subject's name.
            if ((((ThreadItem) adapter.get(subject.name)).getFlags() & 8) == 0) {
                textColor = tabColors.first;
            } else {
                textColor = tabColors.second;
            }
        } else if (isOther) {
            textColor = tabColors.third;
        } else {
            textColor = AppPrefs.getDefaultTextColors();
        }

        if (textColor != cachedTextColor) {
            bodyView.setTextColor(textColor);
            cachedTextColor = textColor;
        }

        AppPrefs.ButtonColors buttonColors = AppPrefs.getButtonColors();
        if (buttonColors != cachedTextColors) {
            titleView.setTextColor(buttonColors.first);
            countView.setTextColor(buttonColors.second);
            dateView.setTextColor(buttonColors.third);
            cachedTextColors = buttonColors;
        }
    }

    /**
     * Bit 2 takes precedence over bit 1; with neither set, the hidden status text is used.
     */
    private String getStatusText(int flags) {
        int statusResId;
        if ((flags & 2) != 0) {
            statusResId = ResourceIds.status_old_log;
        } else if ((flags & 1) != 0) {
            statusResId = ResourceIds.status_stopped;
        } else {
            statusResId = ResourceIds.status_hidden;
        }
        return getContext().getString(statusResId);
    }

    /**
     * Only the static counter changes here; each view catches up on its next refresh.
     */
    static void markFontChanged() {
        fontVersion++;
    }

    static void markPaddingChanged() {
        paddingVersion++;
    }

    static void refreshColorStyle() {
        colorVersion++;
    }

    void bind(PostCountMap adapter) {
        titleView = (TextView) findViewById(ViewIds.subject_title);
        bodyView = (TextView) findViewById(ViewIds.subject_body);
        countView = (TextView) findViewById(ViewIds.subject_count);
        dateView = (TextView) findViewById(ViewIds.subject_date);

        this.adapter = adapter;

        applyFonts();
        applyPadding();
        resetCachedValues();
    }

    void refresh() {
        if (seenFontVersion != fontVersion) {
            applyFonts();
        }
        if (seenPaddingVersion != paddingVersion) {
            applyPadding();
        }
        // A color change only drops the caches; the new colors are applied on the next display.
        if (seenColorVersion != colorVersion) {
            resetCachedValues();
            seenColorVersion = colorVersion;
        }
    }

    void display(Subject subject) {
        applyColors(subject);

        titleView.setText(subject.getIdText());

        int hiddenFlags = subject.hidden;
        // The real text is shown when AppPrefs.isLoggingEnabled() is true or the subject has no
        // hidden flags; otherwise a status line replaces it.
        if (AppPrefs.isLoggingEnabled() || hiddenFlags == 0) {
            int startOffset = subject.startIndex;
            int endOffset = subject.endIndex;
            // A highlight is added only for a non-empty range. The SPANNABLE buffer type makes
            // getText return a Spannable that the span can be set on.
            if (startOffset < endOffset) {
                bodyView.setText(subject.text, TextView.BufferType.SPANNABLE);
                Spannable spannable = (Spannable) bodyView.getText();
                int highlightColor = AppPrefs.getAccentColor();
                spannable.setSpan(
                        new BackgroundColorSpan(highlightColor),
                        startOffset,
                        endOffset,
                        0
                );
            } else {
                bodyView.setText(subject.text);
            }
        } else {
            String statusText = getStatusText(hiddenFlags);
            bodyView.setText(statusText);
        }

        int ratingValue = subject.getRating();
        int newCount = adapter.getCount(subject.name);
        // The stored rating only grows: the count replaces it when the count is larger.
        if (newCount > ratingValue) {
            subject.setRating(newCount);
        }

        // A nonzero count is appended in parentheses; for example rating text "120" and count 5
        // give "120(5)".
        if (newCount == 0) {
            countView.setText(subject.getRatingText());
        } else {
            StringBuilder builder = sharedBuilder;
            builder.setLength(0);
            builder.append(subject.getRatingText());
            builder.append('(');
            builder.append(newCount);
            builder.append(')');
            countView.setText(builder.toString());
        }

        dateView.setText(subject.getPercentText());
    }
}
