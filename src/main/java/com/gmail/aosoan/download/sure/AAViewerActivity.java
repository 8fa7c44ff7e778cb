/*
 * Shows one block of text from the launching intent's EXTRA_TEXT extra in a scrollable text view,
 * styled from the app preferences. The text is kept in a small state object.
 * onRetainCustomNonConfigurationInstance hands that object on, and onCreate picks it up again, so
 * a configuration change reuses it instead of reading the intent again.
 */
package com.gmail.aosoan.download.sure;

import com.gmail.aosoan.ciisaa.R;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.gmail.aosoan.colortheme.pref.AppPrefs;
import com.gmail.aosoan.ciisaa.ui.activity.MyBaseActivity;
import com.gmail.aosoan.ciisaa.ui.widget.ScrollableTextView;
import com.gmail.aosoan.util.AoLog;

import app.helpers.ThemeUtil;

public class AAViewerActivity extends MyBaseActivity {
    /**
     * Holds the displayed text so it can pass unchanged from one activity instance to the next.
     */
    private static class ViewerState {
        String text;
    }

    private ViewerState state;

    @Override
    protected int getActivityThemeResId() {
        // Picks one of two viewer styles through ThemeUtil.chooseForTheme, depending on the
        // current theme.
        return ThemeUtil.chooseForTheme(R.style.AppTheme_Viewer, R.style.AppTheme_Viewer_Silver);
    }

    @Override
    protected void onBeforeContent() {
        super.onBeforeContent();
        // Only below API 23 is the window made fullscreen; from API 23 up this hook adds no flag.
        if (Build.VERSION.SDK_INT < 23) {
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.aa_viewer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AoLog.logDebug("ENTERED");
        super.onCreate(savedInstanceState);

        // This is non-null only when a previous instance returned its state from
        // onRetainCustomNonConfigurationInstance; otherwise the intent is read, and a missing
        // extra becomes empty text.
        Object cfg = getLastCustomNonConfigurationInstance();
        if (cfg == null) {
            Intent it = getIntent();
            String text = it.getStringExtra("EXTRA_TEXT");
            if (text == null)
                text = "";

            // Set defaults.
            state = new ViewerState();
            state.text = text;
        }
        else {
            state = (ViewerState) cfg;
        }

        contentView.setBackgroundColor(AppPrefs.getOpaqueColor());

        ScrollableTextView bodyTextView = findViewById(R.id.DownloadSureAAViewerBody);
        Typeface tf = AppPrefs.getTypeface();
        // Falls back to the default typeface when the preferences hold no custom one.
        if (tf == null)
            tf = AppPrefs.getDefaultTypeface();
        bodyTextView.setTypeface(tf);
        bodyTextView.setTextSize(AppPrefs.getTextSize());
        bodyTextView.setTextColor(AppPrefs.getTextColor());
        Paint bodyPaint = bodyTextView.getPaint();
        bodyPaint.setSubpixelText(true);
        bodyTextView.setText(state.text);
    }

    @Override
    protected void onDestroy() {
        // isFinishing is read before super.onDestroy, so the logged value is the one at entry.
        boolean badly = isFinishing();
        super.onDestroy();
        AoLog.logDebug("EXITING finishing=" + badly);
    }

    @Override
    protected void onPause() {
        AoLog.logDebug("ENTERED finishing=" + isFinishing());
        super.onPause();
        AoLog.logDebug("EXITING");
    }

    @Override
    protected void onResume() {
        AoLog.logDebug("ENTERED");

        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Returns the same object that the next instance's onCreate casts back to ViewerState.
        return state;
    }
}
