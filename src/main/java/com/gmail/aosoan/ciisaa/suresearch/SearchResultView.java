/*
 * Shows one search result as a list row of four text views styled from AppPrefs. bindViews must
 * run once after inflation to find the views and apply fonts, padding and colors. Recycled rows
 * call refreshIfChanged instead, which reapplies fonts or padding only when a static version
 * counter has moved past the value that row last saw. The activity bumps the counters when the
 * matching prefs change, and bindResult then fills in the text.
 */
package com.gmail.aosoan.ciisaa.suresearch;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gmail.aosoan.colortheme.pref.AppPrefs;

import com.gmail.aosoan.ciisaa.R;

public class SearchResultView extends RelativeLayout {
    TextView title;
    TextView counter;
    TextView author;
    TextView board;

    // Bumped when the related prefs change so recycled rows reapply them.
    private static int fontVersion = 0;
    private static int paddingVersion = 0;

    /**
     * Counter values this row last applied; a mismatch with the static counters makes it reapply.
     */
    private int seenFontVersion;
    private int seenPaddingVersion;

    static void bumpFontVersion() { ++fontVersion; }
    static void bumpPaddingVersion() { ++paddingVersion; }

    public SearchResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void applyFonts() {
        // The title gets its own typeface and size, while the other three views share one typeface
        // and one size.
        title.setTypeface(AppPrefs.getTypefaceE());
        title.setTextSize(AppPrefs.getTitleScale());
        Typeface typefaceG = AppPrefs.getTypefaceG();
        float lineSizeScale = AppPrefs.getLineSpacing();

        counter.setTypeface(typefaceG);
        counter.setTextSize(lineSizeScale);
        
        author.setTypeface(typefaceG);
        author.setTextSize(lineSizeScale);

        board.setTypeface(typefaceG);
        board.setTextSize(lineSizeScale);
        seenFontVersion = fontVersion;
    }

    private void applyPadding() {
        int previewSize = AppPrefs.getPreviewSize();
        // Splits previewSize between top and bottom padding, with the top taking the odd unit: 7
        // gives a top of 4 and a bottom of 3, and left and right stay unchanged.
        int marginX = previewSize / 2;
        setPadding(getPaddingLeft(), previewSize - marginX, getPaddingRight(), marginX);
        seenPaddingVersion = paddingVersion;
    }

    private void applyColors() {
        // Colors are applied only from bindViews, so recycled rows keep the colors they were
        // created with.
        setBackgroundDrawable(AppPrefs.createDefaultDrawable());

        title.setTextColor(AppPrefs.getColorListN());

        AppPrefs.SwatchColors swatchColors = AppPrefs.getSwatchColors();
        counter.setTextColor(swatchColors.first);
        author.setTextColor(swatchColors.second);
        board.setTextColor(swatchColors.third);
    }

    void bindViews() {
        title = (TextView)findViewById(R.id.sureTitle);
        counter = (TextView)findViewById(R.id.sureCounter);
        author = (TextView)findViewById(R.id.sureAuthor);
        board = (TextView)findViewById(R.id.sureBoard);

        applyFonts();
        applyPadding();
        applyColors();
    }

    /**
     * Checks fonts and padding separately, so a padding change alone does not reset the fonts.
     */
    void refreshIfChanged() {
        if (seenFontVersion != fontVersion)
            applyFonts();
        if (seenPaddingVersion != paddingVersion)
            applyPadding();
    }

    /**
     * Requires bindViews to have run first, since the text views are null before it.
     */
    void bindResult(SearchResult item) {
        title.setText(item.title);
        counter.setText(item.count);
        author.setText(item.author);
        board.setText(item.board);
    }
}
