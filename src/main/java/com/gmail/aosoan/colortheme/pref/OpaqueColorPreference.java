package com.gmail.aosoan.colortheme.pref;

import android.content.Context;
import android.util.AttributeSet;

public class OpaqueColorPreference extends ColorPreference {
    public OpaqueColorPreference(Context context, AttributeSet attributeset)
    {
        super(context, attributeset);
    }

    /**
     * Returns true, so the picker hides the alpha part of the colour and keeps it opaque.
     */
    @Override
    protected boolean isOpaqueOnly()
    {
        return true;
    }
}
