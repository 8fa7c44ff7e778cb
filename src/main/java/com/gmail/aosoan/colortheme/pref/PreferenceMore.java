/*
 * A plain Preference that adds no behaviour and takes only its look from the dialog preference
 * style.
 */
package com.gmail.aosoan.colortheme.pref;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

public class PreferenceMore extends Preference {
    public PreferenceMore(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.dialogPreferenceStyle);
    }
}
