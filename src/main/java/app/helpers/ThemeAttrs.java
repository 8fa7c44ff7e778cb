/*
 * Reads a single attribute from a theme as a boolean or as a color state list, recycling the
 * TypedArray afterwards.
 */
package app.helpers;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;

public abstract class ThemeAttrs {
    public static boolean getThemeBoolean(Resources.Theme theme, int attrId, boolean queryDefault) {
        int[] attrs = {attrId};
        // The attribute sits at index 0 of the one-element array, and the recycle in finally runs
        // even when the read throws.
        TypedArray ta = theme.obtainStyledAttributes(attrs);

        try {
            boolean value = ta.getBoolean(0, queryDefault);
            return value;
        } finally {
            ta.recycle();
        }
    }

    public static ColorStateList getThemeColorStateList(Resources.Theme theme, int attrId) {
        int[] attrs = {attrId};
        TypedArray ta = theme.obtainStyledAttributes(attrs);
        try {
            ColorStateList csl = ta.getColorStateList(0);
            return csl;
        } finally {
            ta.recycle();
        }
    }
}
