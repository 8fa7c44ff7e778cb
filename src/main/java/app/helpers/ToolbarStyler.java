/*
 * Builds the toolbar's overflow icon as an IconUtils drawable, sized from dimension resources and
 * given a cached typeface, a description string, a 26dp glyph size and the theme's normal control
 * color.
 */
package app.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

import androidx.appcompat.R;
import androidx.appcompat.widget.Toolbar;

import base.DimenIds;
import base.RawIds;
import app.base.ResourceIds;
import ui.ColorDialog;
import ui.IconUtils;

public abstract class ToolbarStyler {
    /**
     * Replaces the toolbar's overflow icon with a glyph drawn from a bundled typeface.
     */
    public static void setupOverflowIcon(Toolbar toolbar) {
        Context context = toolbar.getContext();
        Resources res = context.getResources();
        int width = res.getDimensionPixelSize(DimenIds.ICON_WIDTH);
        int height = res.getDimensionPixelSize(DimenIds.ICON_HEIGHT);

        Typeface typeface = TypefaceCache.loadTypeface(context, RawIds.OVERFLOW_TYPEFACE);
        ColorDialog desc = new ColorDialog(context.getString(ResourceIds.OVERFLOW_DESCRIPTION));
        int glyphSize = ThemeUtil.dpToPixelsRounded(context, 26);
        // Takes the default color of colorControlNormal from the toolbar's own theme, so the icon
        // follows that theme.
        int color = ThemeAttrs.getThemeColorStateList(context.getTheme(), R.attr.colorControlNormal).getDefaultColor();
        IconUtils s = new IconUtils(width, height, typeface, desc, glyphSize, color);
        
        // 2dp converted to pixels is passed as the first offset value, with 0 for the second.
        float strokeWidth = ThemeUtil.dpToPixels(context, 2.0f);
        s.setOffset(strokeWidth, 0.0f);
        toolbar.setOverflowIcon(s);
    }
}
