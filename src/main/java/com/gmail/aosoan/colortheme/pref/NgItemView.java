/*
 * Draws one row for a filter pattern. bindViews caches the three child text views once after
 * inflation. bind then fills the pattern text, a string of flag letters and a count text from a
 * PatternSpec. setHideOpts must be called before bind, because bind reads it to hide the flags
 * text.
 */
package com.gmail.aosoan.colortheme.pref;

import android.content.Context;
import com.gmail.aosoan.ciisaa.R;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class NgItemView extends RelativeLayout {
    TextView subjectView;
    TextView flagsView;
    TextView countView;
    private boolean hideOpts;

    public NgItemView(Context context, AttributeSet attributeset) {
        super(context, attributeset);
    }

    void bindViews()
    {
        subjectView = (TextView)findViewById(R.id.ngItemPattern);
        flagsView = (TextView)findViewById(R.id.ngItemFlags);
        countView = (TextView)findViewById(R.id.ngItemCount);
    }

    void bind(PatternSpec patternSpec)
    {
        subjectView.setText(patternSpec.pattern);
        String s = "";
        int i = patternSpec.flags;
        // Letters come in the fixed order C, W, R for bits 2, 4 and 1; for example, flags 7 give
        // "CWR" and flags 5 give "WR".
        if((i & 2) != 0)
            s = s + 'C';
        if((i & 4) != 0)
            s = s + "W";
        if((i & 1) != 0)
            s = s + "R";
        flagsView.setText(s);
        View view;
        int j;
        if(hideOpts) {
            view = flagsView;
            // GONE takes the flags text out of the layout instead of leaving a blank gap.
            j = GONE;
        } else {
            view = flagsView;
            j = VISIBLE;
        }
        view.setVisibility(j);
        int groupId = patternSpec.groupId;
        Context context = getContext();
        String s1;
        // Zero gets its own string; any other value shows the number plus a suffix, so 3 becomes
        // "3" followed by ngItemCountSuffix.
        if(groupId == 0)
            s1 = context.getString(R.string.ngItemCountZero);
        else
            s1 = Integer.toString(groupId) + context.getString(R.string.ngItemCountSuffix);
        countView.setText(s1);
    }

    void setHideOpts(boolean flag)
    {
        hideOpts = flag;
    }
}
