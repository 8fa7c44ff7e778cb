/*
 * Converts dp to pixels and picks between dark and light values from the brightness of a color,
 * taken either from the app's theme color setting or from the context theme's background.
 * withThemeWrapper uses that choice to wrap an unthemed context in a dark or light style.
 */
package app.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

import androidx.appcompat.view.ContextThemeWrapper;

import base.AttrIds;
import app.base.StyleIds;

import com.gmail.aosoan.colortheme.pref.AppSettings;

public abstract class ThemeUtil {
    public static int dpToPixelsRounded(Context context, int size) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 26dp at density 2.75 is 71.5,
        // which gives 72.
        return (int) (dpToPixels(context, size) + 0.5f);
    }

    public static float dpToPixels(Context context, float size) {
        return size * context.getResources().getDisplayMetrics().density;
    }

    public static Context withThemeWrapper(Context context) {
        Resources.Theme theme = context.getTheme();
        // A theme that sets this attribute to true is returned unchanged, and a missing attribute
        // counts as false.
        if (ThemeAttrs.getThemeBoolean(theme, AttrIds.ATTR_IS_THEMED, false)) {
            return context;
        }
        int styleResId = chooseByBackground(context, StyleIds.DARK_THEME, StyleIds.LIGHT_THEME);
        return new ContextThemeWrapper(context, styleResId);
    }

    public static boolean isDarkColor(int color) {
        int c = color;
        int r = (c >> 16) & 0xff;
        int g = (c >> 8) & 0xff;
        int b = c & 0xff;

        // Weighted brightness of the RGB bytes, with alpha ignored: pure red 0xFFFF0000 gives
        // about 76.2 and counts as dark, while pure green 0xFF00FF00 gives about 149.6 and counts
        // as light.
        double level = 0.29891 * r + 0.58661 * g + 0.11448 * b;
        boolean dark = level < 128.0;
        return dark;
    }

    public static int chooseForTheme(int dark, int light) {
        int color = AppSettings.getThemeColor();
        return chooseByColor(color, dark, light);
    }

    public static int chooseByColor(int color, int dark, int light) {
        boolean darkTheme = isDarkColor(color);
        int hence;
        if (darkTheme) {
            hence = dark;
        } else {
            hence = light;
        }
        return hence;
    }

    public static int chooseByBackground(Context context, int dark, int light) {
        TypedArray ta;
        int color;

        int[] attrs = { android.R.attr.colorBackground };
        Resources.Theme theme = context.getTheme();
        ta = theme.obtainStyledAttributes(attrs);
        try {
            // A theme with no background color yields 0, which counts as dark.
            color = ta.getColor(0, 0);
        } finally {
            ta.recycle();
        }
        return chooseByColor(color, dark, light);
    }
}
