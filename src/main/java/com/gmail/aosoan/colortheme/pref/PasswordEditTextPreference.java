/*
 * Stores the preference text encoded by HexBitCodec and decodes it on read, so the edit box shows
 * plain text while the saved value stays encoded.
 */
package com.gmail.aosoan.colortheme.pref;

import android.content.Context;
import android.util.AttributeSet;

import app.util.HexBitCodec;

public class PasswordEditTextPreference extends MyEditTextPreference {

    public PasswordEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {

        // A null default tells a missing value apart, so the caller's default is returned as given
        // instead of being decoded.
        String s = super.getPersistedString(null);
        return s == null ? defaultReturnValue : HexBitCodec
                .decodeHexText(s);
    }

    @Override
    protected boolean persistString(String value) {

        return super.persistString(HexBitCodec.encodeText(value));
    }

}
