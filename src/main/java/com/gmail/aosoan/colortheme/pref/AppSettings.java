/*
 * Exposes the app's settings as static getters and setters over the default SharedPreferences.
 * Most getters resolve a preference key, and usually a default, from app resources, read the
 * stored value and parse it as an int, boolean, string or hex color. A color with no stored value,
 * or one that fails to parse, comes from ColorThemeManager under the same key. Colors are combined
 * into ColorStateLists and StateListDrawables keyed on pressed and selected states. Typefaces,
 * color lists and a few numbers are cached in static fields until applyPrefChanges clears them.
 * initialize must run before any other call, because every accessor reads the static context and
 * preferences it sets.
 */
package com.gmail.aosoan.colortheme.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.gmail.aosoan.util.AoLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import storage2.FileSource;
import app.base.ResIds;
import app.util.DefaultChecks;
import app.util.HexBitCodec;
import app.helpers.ThemeUtil;

public abstract class AppSettings {
    /**
     * Holds the application context rather than the caller's, so this static field does not keep
     * an Activity alive; it stays null until initialize runs.
     */
    private static Context context;
    /**
     * The default SharedPreferences that every getter and setter here reads or writes; any access
     * before initialize fails on the null reference.
     */
    private static SharedPreferences preferences;

    /**
     * Sets up the shared state for all other methods and hands the application context to
     * ColorThemeManager, which getColorPref falls back to.
     */
    public static void initialize(Context contextReference) {
        context = contextReference.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        ColorThemeManager.init(context);
        // The preferences field is assigned above, so the migrator receives the same
        // SharedPreferences instance the getters use.
        PreferenceMigrator.init(context, preferences);
    }

    /**
     * Derived from the max-threads preference rather than a key of its own, e.g. a stored "4"
     * gives 4000 ms; getTimeoutMillis computes the same value.
     */
    public static int getDelayMillis() { return getMaxThreads() * 1000; }

    /**
     * Reads the stored string directly instead of going through getIntPref, so a missing key falls
     * back to the computed pixel size rather than to a resource string.
     */
    public static int getPreviewSize() {
        int literalId = ResIds.ResourceIds.key_preview_size;
        String key = context.getString(literalId);
        String value = preferences.getString(key, null);
        if (value != null) {
            // A stored value that is not a decimal integer makes parseInt throw
            // NumberFormatException to the caller.
            return Integer.parseInt(value);
        }
        // Reached only when the key has never been stored.
        return getDefaultSize();
    }

    public static int getViewportMargin() { return getIntPref(ResIds.ResourceIds.key_viewport_margin, ResIds.ResourceIds.default_viewport_margin); }

    /**
     * Built once and then reused; resetTypefaceCache clears it so the next call rebuilds it from
     * the current font preferences.
     */
    public static Typeface getFooterTypeface() {
        if (cachedFooterTypeface != null) {
            return cachedFooterTypeface;
        }
        cachedFooterTypeface = createTypeface(
                ResIds.ResourceIds.key_footer_font_name,
                ResIds.ResourceIds.default_footer_font_name,
                ResIds.ResourceIds.key_footer_font_custom,
                ResIds.ArrayIds.default_footer_font_custom,
                ResIds.ResourceIds.key_footer_font_file,
                ResIds.ResourceIds.default_footer_font_file,
                ResIds.ResourceIds.key_footer_font_uri,
                ResIds.ResourceIds.default_footer_font_uri
        );
        return cachedFooterTypeface;
    }

    public static boolean isImagePreviewEnabled() { return getBooleanPref(ResIds.ResourceIds.key_image_preview, ResIds.ArrayIds.default_image_preview); }

    public static boolean isSyncEnabled() { return getBooleanPref(ResIds.ResourceIds.key_sync, ResIds.ArrayIds.default_sync); }

    /**
     * getIntResourcePref returns an int, so the float result is always a whole number widened from
     * the stored decimal string.
     */
    public static float getLineHeightScale() { return getIntResourcePref(ResIds.ResourceIds.key_line_height_scale, ResIds.ResourceIds.default_line_height_scale); }

    public static int getPaddingSmall() { return getIntPref(ResIds.ResourceIds.key_padding_small, ResIds.ResourceIds.default_padding_small); }

    /**
     * Package-private and used as the fallback for getCustomSecondaryDensity.
     */
    static int getSecondaryDensity() {
        // Zero means not yet computed, so a converted result of 0 is never cached and is
        // recomputed on every call; the reset methods do not clear this value.
        if (cachedSecondaryDensity > 0) {
            return cachedSecondaryDensity;
        }
        int literalId = ResIds.ResourceIds.secondary_density_dp;
        String densityString = context.getString(literalId);
        int density = Integer.parseInt(densityString);
        // The resource holds a dp count as a string; ThemeUtil converts it to pixels once and the
        // result is kept for later calls.
        cachedSecondaryDensity = ThemeUtil.dpToPixelsRounded(context, density);
        return cachedSecondaryDensity;
    }

    /**
     * Default color is the text color, while pressed and selected come from the pressed and
     * selected text color keys (see createColorStateList).
     */
    public static ColorStateList getAccentColorList() {
        if (cachedAccentColors != null) {
            return cachedAccentColors;
        }
        cachedAccentColors = createColorStateList(getColorPref(ResIds.ResourceIds.key_text_color));
        return cachedAccentColors;
    }

    /**
     * Clears the cached title scale and line spacing along with the typefaces, because the font
     * group covers text size and spacing as well as faces.
     */
    private static void resetTypefaceCache() {
        cachedHeaderTypeface = null;
        cachedBodyTypeface = null;
        cachedTitleTypeface = null;
        cachedTitleScale = 0;
        cachedLineTypeface = null;
        cachedLineSpacing = 0;
        cachedFooterTypeface = null;
        cachedContentTypeface = null;
        cachedCaptionTypeface = null;
    }

    /**
     * A transparent (0) default with the pressed background color on press.
     */
    public static Drawable createPlainDrawable() { return createPressedDrawable(0); }

    /**
     * Has no states added, so it draws nothing in any state.
     */
    public static Drawable createEmptyDrawable() { return new StateListDrawable(); }

    /**
     * No entry matches an unselected view, so nothing is drawn unless the view is selected.
     */
    public static Drawable createSelectedDrawable() {
        int pressedColor = getColorPref(ResIds.ResourceIds.key_pressed_background_color);
        int selectedColor = getColorPref(ResIds.ResourceIds.key_selected_background_color);
        ColorDrawable pressedDrawable = new ColorDrawable(pressedColor);
        ColorDrawable selectedDrawable = new ColorDrawable(selectedColor);
        StateListDrawable stateList = new StateListDrawable();
        // StateListDrawable picks the first entry that matches, so the selected-and-pressed entry
        // must come before the selected-only entry or it would never be chosen.
        stateList.addState(new int[] { android.R.attr.state_selected, android.R.attr.state_pressed }, pressedDrawable);
        stateList.addState(new int[] { android.R.attr.state_selected }, selectedDrawable);
        return stateList;
    }

    /**
     * Fixed at 1 rather than read from preferences; getDividerSize returns the same value.
     */
    public static int getMinimumSelection() { return 1; }

    /**
     * The value goes through the hex color parser, so a stored "10" yields 16, and a missing or
     * unparsable value comes from ColorThemeManager under this key; getGridColumns behaves the
     * same way.
     */
    public static int getGridRows() { return getColorPref(ResIds.ResourceIds.key_grid_rows); }

    public static float getCaptionScale() { return getIntResourcePref(ResIds.ResourceIds.key_caption_scale, ResIds.ResourceIds.default_caption_scale); }

    public static boolean isAutoLoadImages() { return getBooleanPref(ResIds.ResourceIds.key_auto_load_images, ResIds.ArrayIds.default_auto_load_images); }

    /**
     * True only when the active network is Wi-Fi and connected; a mobile or absent network gives
     * false.
     */
    private static boolean isWifiConnected() {
        // "connectivity" is the value of Context.CONNECTIVITY_SERVICE.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                "connectivity");
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active.
        if (activeNetwork == null) {
            return false;
        }
        return activeNetwork.getType() == ConnectivityManager.TYPE_WIFI && activeNetwork.isConnected();
    }

    public static int getCornerRadius() { return getIntPref(ResIds.ResourceIds.key_corner_radius, ResIds.ResourceIds.default_corner_radius); }

    /**
     * Read from a color resource, not from preferences, so theme changes stored in preferences do
     * not affect it.
     */
    public static int getBackgroundColor() { return context.getResources().getColor(ResIds.StringIds.background_color); }

    /**
     * Same computation as getDelayMillis: the max-threads preference times 1000.
     */
    public static int getTimeoutMillis() { return getMaxThreads() * 1000; }

    public static int getDialogTextColor() { return getColorPref(ResIds.ResourceIds.key_dialog_text_color); }

    /**
     * Each of the three lists shares the pressed and selected text colors and differs only in its
     * default color; the holder is cached until resetColorCache.
     */
    public static TabColors getTabColors() {
        if (cachedTabColors != null) {
            return cachedTabColors;
        }
        ColorStateList first = createColorStateList(getColorPref(ResIds.ResourceIds.key_tab_first_color));
        ColorStateList second = createColorStateList(getColorPref(ResIds.ResourceIds.key_tab_second_color));
        ColorStateList third = createColorStateList(getColorPref(ResIds.ResourceIds.key_tab_third_color));
        cachedTabColors = new TabColors(first, second, third);
        return cachedTabColors;
    }

    public static boolean isConfirmDeleteEnabled() { return getBooleanPref(ResIds.ResourceIds.key_confirm_delete, ResIds.ArrayIds.default_confirm_delete); }

    /**
     * Both the key and its default are string resources; the default is stored as a string and
     * parsed the same way as a stored value.
     */
    static int getIntPref(int keyResId, int defaultResId) {
        Resources resources = context.getResources();
        String key = resources.getString(keyResId);
        String defaultValue = resources.getString(defaultResId);
        String stringValue = preferences.getString(key, defaultValue);
        // Stored values are strings, as ListPreference and EditTextPreference write them; a
        // non-numeric string throws NumberFormatException.
        return Integer.parseInt(stringValue);
    }

    public static boolean isRetainStateEnabled() { return getBooleanPref(ResIds.ResourceIds.key_retain_state, ResIds.ArrayIds.default_retain_state); }

    /**
     * Wraps buildColorStateList with the shared pressed and selected text colors, so only the
     * default color varies between callers.
     */
    private static ColorStateList createColorStateList(int defaultColor) {
        return buildColorStateList(
                getColorPref(ResIds.ResourceIds.key_pressed_text_color),
                getColorPref(ResIds.ResourceIds.key_selected_text_color),
                defaultColor
        );
    }

    public static int getPopupTextColor() { return getColorPref(ResIds.ResourceIds.key_popup_text_color); }

    public static boolean isAlwaysHidden() { return getBooleanPref(ResIds.ResourceIds.key_always_hidden, ResIds.ArrayIds.default_always_hidden); }

    public static int getHighlightColor() { return getColorPref(ResIds.ResourceIds.key_highlight_color); }

    /**
     * Drops every cached color holder so the next getter rebuilds it from current color
     * preferences; the cached sizes and densities are not touched.
     */
    private static void resetColorCache() {
        cachedAccentColors = null;
        cachedSecondaryColors = null;
        cachedTabColors = null;
        cachedButtonColors = null;
        cachedListColors = null;
        cachedCheckedColors = null;
        cachedSwatchColors = null;
    }

    /**
     * Immutable holder for the three swatch color lists built by getSwatchColors.
     */
    public static class SwatchColors {
        public final ColorStateList first;
        public final ColorStateList second;
        public final ColorStateList third;
        SwatchColors(ColorStateList colorStateList, ColorStateList colorStateList2, ColorStateList colorStateList3) {
            first = colorStateList;
            second = colorStateList2;
            third = colorStateList3;
        }
    }

    /**
     * Clears a cache only when its group key is among the pending changes, so unrelated setting
     * changes keep the cached typefaces and colors.
     */
    static void applyPrefChanges(PendingPrefChanges pendingPrefChanges) {
        if (pendingPrefChanges.containsKey(context.getString(ResIds.ResourceIds.key_font_group))) {
            resetTypefaceCache();
        }
        if (pendingPrefChanges.containsKey(context.getString(ResIds.ResourceIds.key_color_group))) {
            resetColorCache();
        }
    }

    public static boolean isAnimationEnabled() { return getBooleanPref(ResIds.ResourceIds.key_animation, ResIds.ArrayIds.default_animation); }

    public static float getContentScale() { return getIntResourcePref(ResIds.ResourceIds.key_content_scale, ResIds.ResourceIds.default_content_scale); }

    /**
     * Same construction as getTabColors, but from the three button color keys, with its own cache
     * field.
     */
    public static ButtonColors getButtonColors() {
        if (cachedButtonColors != null) {
            return cachedButtonColors;
        }
        ColorStateList first = createColorStateList(getColorPref(ResIds.ResourceIds.key_button_first_color));
        ColorStateList second = createColorStateList(getColorPref(ResIds.ResourceIds.key_button_second_color));
        ColorStateList third = createColorStateList(getColorPref(ResIds.ResourceIds.key_button_third_color));
        cachedButtonColors = new ButtonColors(first, second, third);
        return cachedButtonColors;
    }

    /**
     * The pressed state uses the pressed background color and every other state uses defaultColor.
     */
    private static Drawable createPressedDrawable(int defaultColor) {
        int pressedColor = getColorPref(ResIds.ResourceIds.key_pressed_background_color);
        ColorDrawable pressedDrawable = new ColorDrawable(pressedColor);
        ColorDrawable defaultDrawable = new ColorDrawable(defaultColor);
        StateListDrawable stateList = new StateListDrawable();
        stateList.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
        // A state set of {0} matches any state, so as the last entry it acts as the default.
        stateList.addState(new int[] { 0 }, defaultDrawable);
        return stateList;
    }

    public static int getPopupBorderColor() { return getColorPref(ResIds.ResourceIds.key_popup_border_color); }

    public static boolean isSwipeEnabled() { return getBooleanPref(ResIds.ResourceIds.key_swipe, ResIds.ArrayIds.default_swipe); }

    public static float getHeaderScale() { return getIntResourcePref(ResIds.ResourceIds.key_header_scale, ResIds.ResourceIds.default_header_scale); }

    /**
     * Cached as an int whose zero value means not computed, so a spacing of 0 is re-read on each
     * call; resetTypefaceCache clears it.
     */
    public static float getLineSpacing() {
        if (cachedLineSpacing > 0) {
            return cachedLineSpacing;
        }
        cachedLineSpacing = getIntResourcePref(ResIds.ResourceIds.key_line_spacing, ResIds.ResourceIds.default_line_spacing);
        return cachedLineSpacing;
    }

    /**
     * Builds a three-entry list checked in order: pressed, then selected, then any state.
     */
    private static ColorStateList buildColorStateList(int pressedColor, int selectedColor, int defaultColor) {
        // Keep the pressed color distinguishable from the default color
        if (pressedColor == defaultColor) {
            // Flipping the lowest bit changes only the blue channel by one, e.g. a default of
            // 0xFF000000 turns a matching pressed color into 0xFF000001.
            pressedColor = defaultColor ^ 1;
        }
        // The colors array is index-aligned with stateSets below, so the two arrays must keep the
        // same order.
        int colors[] = new int[] { pressedColor, selectedColor, defaultColor };
        int[] pressedState = new int[] { android.R.attr.state_pressed };
        int[] selectedState = new int[] { android.R.attr.state_selected };
        int[] defaultState = new int[] { 0 };
        int[][] stateSets = new int[][] { pressedState, selectedState, defaultState };
        return new ColorStateList(stateSets, colors);
    }

    public static int getShadowColor() {
        return getColorPref(ResIds.ResourceIds.key_shadow_color);
    }

    /**
     * The quaternary color is the default, with the shared pressed and selected background colors.
     */
    public static Drawable createQuaternaryDrawable() {
        int defaultColor = getColorPref(ResIds.ResourceIds.key_quaternary_color);
        return createThreeStateDrawable(defaultColor);
    }

    public static int getMarginPadding() {
        return getIntPref(ResIds.ResourceIds.key_margin_padding, ResIds.ResourceIds.default_margin_padding);
    }

    public static int getSubTextColor() { return getColorPref(ResIds.ResourceIds.key_sub_text_color); }

    public static int getFontSizeSmall() {
        return getIntPref(ResIds.ResourceIds.key_font_size_small, ResIds.ResourceIds.default_font_size_small);
    }

    /**
     * Unlike createSelectorDrawable, pressed wins even on an unselected view, because the
     * pressed-only entry comes first.
     */
    private static Drawable createThreeStateDrawable(int defaultColor) {
        int pressedColor = getColorPref(ResIds.ResourceIds.key_pressed_background_color);
        int selectedColor = getColorPref(ResIds.ResourceIds.key_selected_background_color);
        ColorDrawable pressedDrawable = new ColorDrawable(pressedColor);
        ColorDrawable selectedDrawable = new ColorDrawable(selectedColor);
        ColorDrawable defaultDrawable = new ColorDrawable(defaultColor);
        StateListDrawable stateList = new StateListDrawable();
        stateList.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
        stateList.addState(new int[] { android.R.attr.state_selected }, selectedDrawable);
        stateList.addState(new int[] { 0 }, defaultDrawable);
        return stateList;
    }

    /**
     * What counts as empty is decided by DefaultChecks.isEmpty; the stored account defaults to ""
     * when absent.
     */
    public static boolean isStoredAccountEmpty() {
        return DefaultChecks.isEmpty(getStoredAccount());
    }

    public static int getGridColumns() { return getColorPref(ResIds.ResourceIds.key_grid_columns); }

    public static int getScrollSpeed() {
        return getIntPref(ResIds.ResourceIds.key_scroll_speed, ResIds.ResourceIds.default_scroll_speed);
    }

    /**
     * The literal key is shared with getLastDestinationGroupId and must stay identical in both.
     */
    public static void setLastDestinationGroupId(String groupId) {
        putString("res_ng_ex_last_destination_group_id", groupId);
    }

    public static boolean isAutoSaveEnabled() { return getBooleanPref(ResIds.ResourceIds.key_auto_save, ResIds.ArrayIds.default_auto_save); }

    /**
     * Writes false under the prompt key, so isPromptEnabled returns false afterwards regardless of
     * its resource default.
     */
    public static void clearTemporaryFlag() {
        String key = context.getString(ResIds.ResourceIds.key_prompt);
        SharedPreferences.Editor editor = preferences.edit();
        try {
            editor.putBoolean(key, false);
        } finally {
            // commit runs in finally, so the edit is written synchronously even if the put throws.
            editor.commit();
        }
    }

    public static Drawable createNavDrawable() {
        int color = getColorPref(ResIds.ResourceIds.key_nav_color);
        return createSelectorDrawable(color);
    }

    // Colors are stored as hex strings; falls back to the theme color
    static int getColorPref(int keyResId) {
        // Unlike getIntPref, there is no resource default: an absent key goes straight to the
        // theme color.
        Resources resources = context.getResources();
        String key = resources.getString(keyResId);
        String stringValue = preferences.getString(key, null);
        if (stringValue != null) {
            try {
                // Parsing as a long accepts colors with alpha 0x80 or more, which Integer.parseInt
                // would reject; e.g. "ff112233" becomes the long 0xFF112233 and the cast keeps its
                // low 32 bits as that ARGB int.
                return (int) Long.parseLong(stringValue, 16);
            } catch (NumberFormatException e) {
                // A malformed value is only logged and then treated like a missing one.
                AoLog.d(e.toString());
            }
        }
        return ColorThemeManager.getColor(key);
    }

    public static boolean isAutoReloadEnabled() { return getBooleanPref(ResIds.ResourceIds.key_auto_reload, ResIds.ArrayIds.default_auto_reload); }

    /**
     * Pairs with isFirstLaunch, which reads the same literal key with a default of true.
     */
    public static void markFirstLaunchDone() {
        SharedPreferences.Editor editor = preferences.edit();
        try {
            editor.putBoolean("first_launch", false);
        } finally {
            editor.commit();
        }
    }

    public static boolean isDoubleTapEnabled() { return getBooleanPref(ResIds.ResourceIds.key_double_tap, ResIds.ArrayIds.default_double_tap); }

    /**
     * Writes under the same key that isAutoSaveEnabled reads, replacing the resource default.
     */
    public static void setAutoSaveEnabled(boolean value) {
        String key = context.getString(ResIds.ResourceIds.key_auto_save);
        SharedPreferences.Editor editor = preferences.edit();
        try {
            editor.putBoolean(key, value);
        } finally {
            editor.commit();
        }
    }

    /**
     * Reused as the fallback for getPreviewSize and by getThumbnailDimension.
     */
    public static int getDefaultSize() {
        // The field starts at -1, so a converted size of 0 is still cached; it is never reset.
        if (cachedDefaultSize >= 0) {
            return cachedDefaultSize;
        }
        int literalId = ResIds.ResourceIds.default_size_dp;
        String sizeString = context.getString(literalId);
        int size = Integer.parseInt(sizeString);
        cachedDefaultSize = ThemeUtil.dpToPixelsRounded(context, size);
        return cachedDefaultSize;
    }

    /**
     * A stored decimal string wins; otherwise the computed default density in pixels is used.
     */
    public static int getCustomDpi() {
        int literalId = ResIds.ResourceIds.key_custom_dpi;
        String key = context.getString(literalId);
        String dpiString = preferences.getString(key, null);
        if (dpiString != null) {
            return Integer.parseInt(dpiString);
        }
        return getDefaultDensity();
    }

    public static Drawable createSecondaryDrawable() {
        int color = getColorPref(ResIds.ResourceIds.key_secondary_color);
        return createSelectorDrawable(color);
    }

    /**
     * Read back by getLastImageSaveDir with the same literal key.
     */
    public static void setLastImageSaveDir(String dir) {
        putString("last_image_save_dir", dir);
    }

    public static int getTextSizeLarge() {
        return getIntPref(ResIds.ResourceIds.key_text_size_large, ResIds.ResourceIds.default_text_size_large);
    }

    public static Drawable createAccentDrawable() {
        int color = getColorPref(ResIds.ResourceIds.key_accent_color);
        return createSelectorDrawable(color);
    }

    /**
     * Same pattern as getDefaultSize: a dp string from resources, converted once and cached with
     * -1 as the not-computed marker.
     */
    public static int getDefaultDensity() {
        if (cachedDefaultDensity >= 0) {
            return cachedDefaultDensity;
        }
        int literalId = ResIds.ResourceIds.default_density_dp;
        String densityString = context.getString(literalId);
        int density = Integer.parseInt(densityString);
        cachedDefaultDensity = ThemeUtil.dpToPixelsRounded(context, density);
        return cachedDefaultDensity;
    }

    /**
     * Returns the configured color with its alpha forced to fully opaque.
     */
    public static int getOpaqueColor() {
        int color = getColorPref(ResIds.ResourceIds.key_opaque_background_color);
        // Unsigned shift so the alpha comes out in 0..255 rather than negative for alpha values of
        // 0x80 and up.
        int alpha = color >>> 24;
        if (alpha == 255) {
            return color;
        }
        // & binds tighter than |, so the RGB bits are kept and alpha replaced, e.g. 0x80123456
        // becomes 0xFF123456.
        return color & 0xffffff | 0xff000000;
    }

    /**
     * Returns "" when no account is stored, never null.
     */
    public static String getStoredAccount() {
        int literalId = ResIds.ResourceIds.key_stored_account;
        String key = context.getString(literalId);
        return preferences.getString(key, "");
    }

    /**
     * Same colors as createColorStateList, but pressed applies only while also selected, and there
     * is no adjustment when pressed equals default.
     */
    private static ColorStateList createSelectedColorList(int defaultColor) {
        int colors[] = new int[] {
                getColorPref(ResIds.ResourceIds.key_pressed_text_color),
                getColorPref(ResIds.ResourceIds.key_selected_text_color),
                defaultColor
        };
        // This two-attribute set must precede the selected-only set, as ColorStateList returns the
        // first matching entry.
        int[] pressedState = new int[] { android.R.attr.state_selected, android.R.attr.state_pressed };
        int[] selectedState = new int[] { android.R.attr.state_selected };
        int[] defaultState = new int[] { 0 };
        int[][] stateSets = new int[][] { pressedState, selectedState, defaultState };
        return new ColorStateList(stateSets, colors);
    }

    public static boolean isNotifyEnabled() { return getBooleanPref(ResIds.ResourceIds.key_notify, ResIds.ArrayIds.default_notify); }

    public static int getStatusBarColor() { return getColorPref(ResIds.ResourceIds.key_status_bar_color); }

    /**
     * Zero marks not computed; resetTypefaceCache resets it so a font-group change re-reads the
     * scale.
     */
    public static float getTitleScale() {
        if (cachedTitleScale > 0) {
            return cachedTitleScale;
        }
        cachedTitleScale = getIntResourcePref(ResIds.ResourceIds.key_title_scale, ResIds.ResourceIds.default_title_scale);
        return cachedTitleScale;
    }

    public static String getDefaultFolderName() { return getStringPref(ResIds.ResourceIds.key_default_folder_name, ResIds.ResourceIds.default_folder_name); }

    public static int getMaxThreads() { return getIntPref(ResIds.ResourceIds.key_max_threads, ResIds.ResourceIds.default_max_threads); }

    public static boolean isThumbnailEnabled() { return getBooleanPref(ResIds.ResourceIds.key_thumbnail, ResIds.ArrayIds.default_thumbnail); }

    /**
     * An empty stored value returns "" without calling the decoder; getCustomSubtitle and
     * getPassword follow the same pattern.
     */
    public static String getCustomTitle() {
        String rawValue = getStringPref(ResIds.ResourceIds.key_custom_title, ResIds.ResourceIds.default_custom_title);
        if (rawValue.length() == 0) return "";
        return HexBitCodec.decodeHexText(rawValue);
    }

    public static boolean isSmoothScrollEnabled() { return getBooleanPref(ResIds.ResourceIds.key_smooth_scroll, ResIds.ArrayIds.default_smooth_scroll); }

    public static String getLanguageTag() { return getStringPref(ResIds.ResourceIds.key_language_tag, ResIds.ResourceIds.default_language_tag); }

    public static boolean isFullscreenEnabled() { return getBooleanPref(ResIds.ResourceIds.key_fullscreen, ResIds.ArrayIds.default_fullscreen); }

    /**
     * Read back by getLastImageSaveUri with the same literal key.
     */
    public static void setLastImageSaveUri(String uri) {
        putString("last_image_save_uri", uri);
    }

    /**
     * Immutable holder for the seven list color state lists built by getListColors.
     */
    public static class ListColors {
        public final ColorStateList first;
        public final ColorStateList second;
        public final ColorStateList third;
        public final ColorStateList fourth;
        public final ColorStateList fifth;
        public final ColorStateList sixth;
        public final ColorStateList seventh;
        ListColors(ColorStateList colorStateList, ColorStateList colorStateList2, ColorStateList colorStateList3, ColorStateList colorStateList4, ColorStateList colorStateList5, ColorStateList colorStateList6, ColorStateList colorStateList7) {
            first = colorStateList;
            second = colorStateList2;
            third = colorStateList3;
            fourth = colorStateList4;
            fifth = colorStateList5;
            sixth = colorStateList6;
            seventh = colorStateList7;
        }
    }

    /**
     * Each entry is built with createSelectedColorList, so pressed colors apply only to selected
     * items; cached until resetColorCache.
     */
    public static ListColors getListColors() {
        if (cachedListColors != null) {
            return cachedListColors;
        }
        ColorStateList first = createSelectedColorList(getColorPref(ResIds.ResourceIds.key_list_first_color));
        ColorStateList second = createSelectedColorList(getColorPref(ResIds.ResourceIds.key_list_second_color));
        ColorStateList third = createSelectedColorList(getColorPref(ResIds.ResourceIds.key_list_third_color));
        ColorStateList fourth = createSelectedColorList(getColorPref(ResIds.ResourceIds.key_list_fourth_color));
        ColorStateList fifth = createSelectedColorList(getColorPref(ResIds.ResourceIds.key_list_fifth_color));
        ColorStateList sixth = createSelectedColorList(getColorPref(ResIds.ResourceIds.key_list_sixth_color));
        ColorStateList seventh = createSelectedColorList(getColorPref(ResIds.ResourceIds.key_list_seventh_color));
        cachedListColors = new ListColors(first, second, third, fourth, fifth, sixth, seventh);
        return cachedListColors;
    }

    public static int getDividerColor() { return getColorPref(ResIds.ResourceIds.key_divider_color); }

    /**
     * Takes resource ids for a font's name, custom flag, file and URI keys and their defaults, and
     * returns SANS_SERIF whenever no usable face is found.
     */
    private static Typeface createTypeface(int nameKey, int defaultName, int customKey, int flagKey, int fileKey, int defaultFile, int uriKey, int defaultUri) {
        Typeface fallback = Typeface.SANS_SERIF;
        // When the custom-font flag is on, the name preference is ignored entirely.
        if (getBooleanPref(customKey, flagKey)) {
            String fileName = getStringPref(fileKey, defaultFile);
            String uriString = getStringPref(uriKey, defaultUri);
            Uri uri = null;
            // A non-empty URI takes precedence over the file name; an empty URI string leaves uri
            // null so the file path is used.
            if (uriString.length() > 0) {
                uri = Uri.parse(uriString);
            }
            FileSource fileSource;
            if (uri == null) {
                fileSource = new FileSource(fileName);
            } else {
                fileSource = new FileSource(uri);
            }
            // A missing source returns the fallback before any load is attempted.
            if (!fileSource.exists2()) {
                return fallback;
            }
            // A null result from the loader also ends in the fallback, and the caller caches
            // whichever face comes back.
            Typeface loaded = TypefaceLoader.loadTypeface(fileSource);
            if (loaded == null) {
                return fallback;
            }
            return loaded;
        }

        // Only the exact names "sans", "serif" and "monospace" map to system faces; any other name
        // gives the fallback.
        String name = getStringPref(nameKey, defaultName);
        if (name.equals("sans")) {
            return Typeface.SANS_SERIF;
        }
        if (name.equals("serif")) {
            return Typeface.SERIF;
        }
        if (name.equals("monospace")) {
            return Typeface.MONOSPACE;
        }
        return fallback;
    }

    public static Typeface getLineTypeface() {
        if (cachedLineTypeface != null) {
            return cachedLineTypeface;
        }
        cachedLineTypeface = createTypeface(
                ResIds.ResourceIds.key_line_font_name,
                ResIds.ResourceIds.default_line_font_name,
                ResIds.ResourceIds.key_line_font_custom,
                ResIds.ArrayIds.default_line_font_custom,
                ResIds.ResourceIds.key_line_font_file,
                ResIds.ResourceIds.default_line_font_file,
                ResIds.ResourceIds.key_line_font_uri,
                ResIds.ResourceIds.default_line_font_uri
        );
        return cachedLineTypeface;
    }

    public static int getLinkColor() { return getColorPref(ResIds.ResourceIds.key_link_color); }

    public static String getAppTitle() { return getStringPref(ResIds.ResourceIds.key_app_title, ResIds.ResourceIds.default_app_title); }

    public static boolean isTabletLayoutEnabled() { return getBooleanPref(ResIds.ResourceIds.key_tablet_layout, ResIds.ArrayIds.default_tablet_layout); }

    /**
     * Same pattern as getCustomDpi, falling back to the pixel value from getSecondaryDensity.
     */
    public static int getCustomSecondaryDensity() {
        String key = context.getString(ResIds.ResourceIds.key_custom_secondary_density);
        String densityString = preferences.getString(key, null);
        if (densityString != null) {
            return Integer.parseInt(densityString);
        }
        return getSecondaryDensity();
    }

    public static Typeface getTitleTypeface() {
        if (cachedTitleTypeface != null) {
            return cachedTitleTypeface;
        }
        cachedTitleTypeface = createTypeface(
                ResIds.ResourceIds.key_title_font_name,
                ResIds.ResourceIds.default_title_font_name,
                ResIds.ResourceIds.key_title_font_custom,
                ResIds.ArrayIds.default_title_font_custom,
                ResIds.ResourceIds.key_title_font_file,
                ResIds.ResourceIds.default_title_font_file,
                ResIds.ResourceIds.key_title_font_uri,
                ResIds.ResourceIds.default_title_font_uri
        );
        return cachedTitleTypeface;
    }

    public static int getHeaderTextColor() { return getColorPref(ResIds.ResourceIds.key_header_text_color); }

    public static Typeface getCaptionTypeface() {
        if (cachedCaptionTypeface != null) {
            return cachedCaptionTypeface;
        }
        cachedCaptionTypeface = createTypeface(
                ResIds.ResourceIds.key_caption_font_name,
                ResIds.ResourceIds.default_caption_font_name,
                ResIds.ResourceIds.key_caption_font_custom,
                ResIds.ArrayIds.default_caption_font_custom,
                ResIds.ResourceIds.key_caption_font_file,
                ResIds.ResourceIds.default_caption_font_file,
                ResIds.ResourceIds.key_caption_font_uri,
                ResIds.ResourceIds.default_caption_font_uri
        );
        return cachedCaptionTypeface;
    }

    public static Drawable createDefaultDrawable() { return createThreeStateDrawable(0); }

    /**
     * Uses the text color as default with pressed-while-selected and selected entries; cached
     * until resetColorCache.
     */
    public static ColorStateList getCheckedColorList() {
        if (cachedCheckedColors != null) {
            return cachedCheckedColors;
        }
        cachedCheckedColors = createSelectedColorList(getColorPref(ResIds.ResourceIds.key_text_color));
        return cachedCheckedColors;
    }

    public static int getIconColor() { return getColorPref(ResIds.ResourceIds.key_icon_color); }

    public static int getDialogBackgroundColor() { return getColorPref(ResIds.ResourceIds.key_dialog_background_color); }

    public static Typeface getContentTypeface() {
        if (cachedContentTypeface != null) {
            return cachedContentTypeface;
        }
        cachedContentTypeface = createTypeface(
                ResIds.ResourceIds.key_content_font_name,
                ResIds.ResourceIds.default_content_font_name,
                ResIds.ResourceIds.key_content_font_custom,
                ResIds.ArrayIds.default_content_font_custom,
                ResIds.ResourceIds.key_content_font_file,
                ResIds.ResourceIds.default_content_font_file,
                ResIds.ResourceIds.key_content_font_uri,
                ResIds.ResourceIds.default_content_font_uri
        );
        return cachedContentTypeface;
    }

    /**
     * Pressed and default are both the text color, so buildColorStateList always flips the pressed
     * entry, e.g. 0xFFFFFFFF becomes 0xFFFFFFFE.
     */
    public static ColorStateList getSecondaryColorList() {
        if (cachedSecondaryColors != null) {
            return cachedSecondaryColors;
        }
        int secondary = getColorPref(ResIds.ResourceIds.key_selected_text_color);
        int primary = getColorPref(ResIds.ResourceIds.key_text_color);
        cachedSecondaryColors = buildColorStateList(primary, secondary, primary);
        return cachedSecondaryColors;
    }

    /**
     * The default comes from a string resource, so an absent key never yields null.
     */
    static String getStringPref(int keyResId, int defaultResId) {
        Resources resources = context.getResources();
        String key = resources.getString(keyResId);
        String defaultValue = resources.getString(defaultResId);
        return preferences.getString(key, defaultValue);
    }

    /**
     * Returns "" rather than null when nothing has been saved.
     */
    public static String getLastImageSaveDir() { return preferences.getString("last_image_save_dir", ""); }

    public static Typeface getHeaderTypeface() {
        if (cachedHeaderTypeface != null) {
            return cachedHeaderTypeface;
        }
        cachedHeaderTypeface = createTypeface(
                ResIds.ResourceIds.key_header_font_name,
                ResIds.ResourceIds.default_header_font_name,
                ResIds.ResourceIds.key_header_font_custom,
                ResIds.ArrayIds.default_header_font_custom,
                ResIds.ResourceIds.key_header_font_file,
                ResIds.ResourceIds.default_header_font_file,
                ResIds.ResourceIds.key_header_font_uri,
                ResIds.ResourceIds.default_header_font_uri
        );
        return cachedHeaderTypeface;
    }

    public static boolean isAutoScrollEnabled() { return getBooleanPref(ResIds.ResourceIds.key_auto_scroll, ResIds.ArrayIds.default_auto_scroll); }

    public static String getFontFamilyName() { return getStringPref(ResIds.ResourceIds.key_font_family_name, ResIds.ResourceIds.default_font_family_name); }

    public static String getLastImageSaveUri() { return preferences.getString("last_image_save_uri", ""); }

    public static String getLastSavedFolder() {
        String key = context.getString(ResIds.ResourceIds.key_last_saved_folder);
        return preferences.getString(key, "");
    }

    /**
     * Falls back to a resource string when the stored account counts as empty.
     */
    public static String getDisplayNameOrDefault() {
        String account = getStoredAccount();
        if (DefaultChecks.isEmpty(account)) {
            return context.getString(ResIds.ResourceIds.default_display_name);
        }
        return account;
    }

    public static boolean isNetworkAccessEnabled() { return getBooleanPref(ResIds.ResourceIds.key_network_access, ResIds.ArrayIds.default_network_access); }

    public static boolean isStatusBarHidden() { return getBooleanPref(ResIds.ResourceIds.key_status_bar_hidden, ResIds.ArrayIds.default_status_bar_hidden); }

    public static Typeface getBodyTypeface() {
        if (cachedBodyTypeface != null) {
            return cachedBodyTypeface;
        }
        cachedBodyTypeface = createTypeface(
                ResIds.ResourceIds.key_body_font_name,
                ResIds.ResourceIds.default_body_font_name,
                ResIds.ResourceIds.key_body_font_custom,
                ResIds.ArrayIds.default_body_font_custom,
                ResIds.ResourceIds.key_body_font_file,
                ResIds.ResourceIds.default_body_font_file,
                ResIds.ResourceIds.key_body_font_uri,
                ResIds.ResourceIds.default_body_font_uri
        );
        return cachedBodyTypeface;
    }

    public static int getIconPadding() { return getIntPref(ResIds.ResourceIds.key_icon_padding, ResIds.ResourceIds.default_icon_padding); }

    /**
     * Backs the setters that use literal keys; the commit in finally writes synchronously.
     */
    private static void putString(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        try {
            editor.putString(key, value);
        } finally {
            editor.commit();
        }
    }

    /**
     * The default "Dark" is a literal here, not a resource.
     */
    public static String getThemeName() {
        String themeKey = context.getString(ResIds.ResourceIds.key_theme_name);
        String defaultName = "Dark";
        return preferences.getString(themeKey, defaultName);
    }

    public static boolean isToolbarAutoHide() { return getBooleanPref(ResIds.ResourceIds.key_toolbar_auto_hide, ResIds.ArrayIds.default_toolbar_auto_hide); }

    public static String getLastSavedUri() {
        String key = context.getString(ResIds.ResourceIds.key_last_saved_uri);
        return preferences.getString(key, "");
    }

    public static int getPopupBackgroundColor() { return getColorPref(ResIds.ResourceIds.key_popup_background_color); }

    public static Drawable createTertiaryDrawable() {
        int defaultColor = getColorPref(ResIds.ResourceIds.key_tertiary_color);
        return createThreeStateDrawable(defaultColor);
    }

    /**
     * Unlike the other string getters here, an absent value returns null.
     */
    public static String getLastDestinationGroupId() { return preferences.getString("res_ng_ex_last_destination_group_id", null); }

    /**
     * Plain delegation to getIntPref; the scale getters route through it.
     */
    private static int getIntResourcePref(int keyResId, int defaultResId) {
        return getIntPref(keyResId, defaultResId);
    }

    public static boolean isLoggingEnabled() { return getBooleanPref(ResIds.ResourceIds.key_logging, ResIds.ArrayIds.default_logging); }

    public static int getListItemHeight() { return getIntPref(ResIds.ResourceIds.key_list_item_height, ResIds.ResourceIds.default_list_item_height); }

    /**
     * True until markFirstLaunchDone writes false under the same key.
     */
    public static boolean isFirstLaunch() { return preferences.getBoolean("first_launch", true); }

    public static boolean isShowHints() { return getBooleanPref(ResIds.ResourceIds.key_show_hints, ResIds.ArrayIds.default_show_hints); }

    /**
     * The default false is hard-coded instead of coming from a boolean resource.
     */
    public static boolean isDebugMode() { return preferences.getBoolean(context.getString(ResIds.ResourceIds.key_debug_mode), false); }

    public static boolean isLongPressEnabled() { return getBooleanPref(ResIds.ResourceIds.key_long_press, ResIds.ArrayIds.default_long_press); }

    public static boolean isWifiOnly() { return getBooleanPref(ResIds.ResourceIds.key_wifi_only, ResIds.ArrayIds.default_wifi_only); }

    public static boolean isVibrateEnabled() { return getBooleanPref(ResIds.ResourceIds.key_vibrate, ResIds.ArrayIds.default_vibrate); }

    public static float getFooterScale() { return getIntResourcePref(ResIds.ResourceIds.key_footer_scale, ResIds.ResourceIds.default_footer_scale); }

    /**
     * Network access off gives false; on without Wi-Fi-only gives true; on with Wi-Fi-only gives
     * true only while Wi-Fi is connected.
     */
    public static boolean canUseNetworkForSync() {
        if (!isNetworkAccessEnabled()) {
            return false;
        }
        if (isWifiOnly()) {
            if (isWifiConnected()) {
                return true;
            }
            return false;
        }
        return true;
    }

    public static String getCustomSubtitle() {
        String rawValue = getStringPref(ResIds.ResourceIds.key_custom_subtitle, ResIds.ResourceIds.default_custom_subtitle);
        if (rawValue.length() == 0) return "";
        return HexBitCodec.decodeHexText(rawValue);
    }

    /**
     * Same construction as getTabColors from the three swatch color keys, with its own cache
     * field.
     */
    public static SwatchColors getSwatchColors() {
        if (cachedSwatchColors != null) {
            return cachedSwatchColors;
        }
        ColorStateList first = createColorStateList(getColorPref(ResIds.ResourceIds.key_swatch_first_color));
        ColorStateList second = createColorStateList(getColorPref(ResIds.ResourceIds.key_swatch_second_color));
        ColorStateList third = createColorStateList(getColorPref(ResIds.ResourceIds.key_swatch_third_color));
        cachedSwatchColors = new SwatchColors(first, second, third);
        return cachedSwatchColors;
    }

    public static int getProgressColor() { return getColorPref(ResIds.ResourceIds.key_progress_color); }

    // Keys of all stored colors, which share the color group key as prefix
    public static List getColorPrefKeys() {
        // Scans every stored key, so only colors that were actually written appear; theme-supplied
        // defaults do not.
        Iterator<String> iterator = preferences.getAll().keySet().iterator();
        // The underscore is part of the match, so for group key g a key "g_text" is included but
        // "g" alone is not; order follows the map's key iteration.
        String prefix = context.getString(ResIds.ResourceIds.key_color_group) + "_";
        List<String> keys = new ArrayList<>();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (key.startsWith(prefix)) {
                keys.add(key);
            }
        }
        return keys;
    }

    public static int getScrollbarColor() { return getColorPref(ResIds.ResourceIds.key_scrollbar_color); }

    public static int getVisitedLinkColor() { return getColorPref(ResIds.ResourceIds.key_visited_link_color); }

    public static int getTextColor() { return getColorPref(ResIds.ResourceIds.key_text_color); }

    /**
     * Writes under the same key that isShowHints reads.
     */
    public static void setShowHints(boolean value) {
        String key = context.getString(ResIds.ResourceIds.key_show_hints);
        SharedPreferences.Editor editor = preferences.edit();
        try {
            editor.putBoolean(key, value);
        } finally {
            editor.commit();
        }
    }

    public static int getQuoteColor() { return getColorPref(ResIds.ResourceIds.key_quote_color); }

    public static int getBorderColor() { return getColorPref(ResIds.ResourceIds.key_border_color); }

    /**
     * Immutable holder for the three button color lists built by getButtonColors.
     */
    public static class ButtonColors {
        public final ColorStateList first;
        public final ColorStateList second;
        public final ColorStateList third;
        ButtonColors(ColorStateList colorStateList, ColorStateList colorStateList2, ColorStateList colorStateList3) {
            first = colorStateList;
            second = colorStateList2;
            third = colorStateList3;
        }
    }

    /**
     * The default is a boolean resource; the stored value is read with getBoolean under the
     * resolved key.
     */
    static boolean getBooleanPref(int keyResId, int defaultResId) {
        Resources resources = context.getResources();
        String key = resources.getString(keyResId);
        boolean defaultValue = resources.getBoolean(defaultResId);
        return preferences.getBoolean(key, defaultValue);
    }

    public static int getBadgeColor() { return getColorPref(ResIds.ResourceIds.key_badge_color); }

    public static int getHintColor() { return getColorPref(ResIds.ResourceIds.key_hint_color); }

    public static int getMarkerColor() { return getColorPref(ResIds.ResourceIds.key_marker_color); }

    public static boolean isCompactMode() { return getBooleanPref(ResIds.ResourceIds.key_compact_mode, ResIds.ArrayIds.default_compact_mode); }

    public static int getItemSpacing() { return getIntPref(ResIds.ResourceIds.key_item_spacing, ResIds.ResourceIds.default_item_spacing); }

    public static int getCounterColor() { return getColorPref(ResIds.ResourceIds.key_counter_color); }

    /**
     * Pressed shows only on a selected view; an unselected pressed view keeps defaultColor through
     * the {0} entry.
     */
    private static Drawable createSelectorDrawable(int defaultColor) {
        int pressedColor = getColorPref(ResIds.ResourceIds.key_pressed_background_color);
        int selectedColor = getColorPref(ResIds.ResourceIds.key_selected_background_color);
        ColorDrawable pressedDrawable = new ColorDrawable(pressedColor);
        ColorDrawable selectedDrawable = new ColorDrawable(selectedColor);
        ColorDrawable defaultDrawable = new ColorDrawable(defaultColor);
        StateListDrawable stateList = new StateListDrawable();
        stateList.addState(new int[] { android.R.attr.state_selected, android.R.attr.state_pressed }, pressedDrawable);
        stateList.addState(new int[] { android.R.attr.state_selected }, selectedDrawable);
        stateList.addState(new int[] { 0 }, defaultDrawable);
        return stateList;
    }

    /**
     * Immutable holder for the three tab color lists built by getTabColors.
     */
    public static class TabColors {
        public final ColorStateList first;
        public final ColorStateList second;
        public final ColorStateList third;
        TabColors(ColorStateList colorStateList, ColorStateList colorStateList2, ColorStateList colorStateList3) {
            first = colorStateList;
            second = colorStateList2;
            third = colorStateList3;
        }
    }

    /**
     * Reads the key that clearTemporaryFlag and disableExitConfirm set to false.
     */
    public static boolean isPromptEnabled() { return getBooleanPref(ResIds.ResourceIds.key_prompt, ResIds.ArrayIds.default_prompt); }

    public static int getToolbarColor() { return getColorPref(ResIds.ResourceIds.key_toolbar_color); }

    /**
     * Identical to clearTemporaryFlag.
     */
    public static void disableExitConfirm() { clearTemporaryFlag(); }

    public static int getAccentColor() { return getColorPref(ResIds.ResourceIds.key_accent_color); }

    public static String getAccountName() { return getStringPref(ResIds.ResourceIds.keyAccountName, ResIds.ResourceIds.default_blank); }

    public static String getDisplayName() { return getStringPref(ResIds.ResourceIds.keyDisplayName, ResIds.ResourceIds.default_blank); }

    public static String getTagName() { return getStringPref(ResIds.ResourceIds.keyTagName, ResIds.ResourceIds.default_blank); }

    /**
     * Same value as getAccountName.
     */
    public static String getUserName() { return getAccountName(); }

    /**
     * The password is stored hex-encoded by PasswordEditTextPreference.
     */
    public static String getPassword() {
        // Empty stored value returns "" without decoding.
        String rawValue = getStringPref(ResIds.ResourceIds.keyPassword, ResIds.ResourceIds.default_blank);
        if (rawValue.length() == 0) return "";
        return HexBitCodec.decodeHexText(rawValue);
    }

    /**
     * Negation of isStoredAccountEmpty, so it follows DefaultChecks.isEmpty.
     */
    public static boolean hasStoredAccount() { return !isStoredAccountEmpty(); }

    public static String getBoardListUrl() { return getStringPref(ResIds.ResourceIds.boardListUrlKey, ResIds.ResourceIds.defaultBoardListUrl); }

    public static String getSecondaryBoardListUrl() { return getStringPref(ResIds.ResourceIds.key_secondary_board_list_url, ResIds.ResourceIds.defaultSecondaryBoardListUrl); }

    public static String getSubtitle() { return getCustomSubtitle(); }

    public static int getRetryCount() { return getIntPref(ResIds.ResourceIds.keyRetryCount, ResIds.ResourceIds.default_retry_count); }

    public static int getPreviewDensity() { return getIntPref(ResIds.ResourceIds.keyPreviewDensity, ResIds.ResourceIds.default_preview_density); }

    /**
     * Returns the cached default size in pixels, not a stored preference.
     */
    public static int getThumbnailDimension() { return getDefaultSize(); }

    // Background color of the current theme
    public static int getThemeColor() { return getColorPref(ResIds.ResourceIds.backgroundColorKey); }

    public static boolean isLinkOpen() { return getBooleanPref(ResIds.ResourceIds.keyThemeFromFile, ResIds.ArrayIds.default_theme_from_file); }

    public static List<String> getPrefixedKeys() { return getColorPrefKeys(); }

    public static int getCacheType() { return getIntPref(ResIds.ResourceIds.pref_cache_type_key, ResIds.ResourceIds.default_cache_type); }

    public static boolean useExternalStorage() { return getBooleanPref(ResIds.ResourceIds.key_use_external_storage, ResIds.ArrayIds.default_use_external_storage); }

    // Logs on external storage
    public static boolean isLogExternal() { return getBooleanPref(ResIds.ResourceIds.key_log_external, ResIds.ArrayIds.default_log_external); }

    public static void setLogExternal(boolean value) {
        String key = context.getString(ResIds.ResourceIds.key_log_external);
        SharedPreferences.Editor editor = preferences.edit();
        try {
            editor.putBoolean(key, value);
        } finally {
            editor.commit();
        }
    }

    public static boolean isSaveOnExit() { return getBooleanPref(ResIds.ResourceIds.key_save_on_exit, ResIds.ArrayIds.default_save_on_exit); }

    public static boolean isAutoRotate() { return getBooleanPref(ResIds.ResourceIds.key_auto_rotate, ResIds.ArrayIds.default_auto_rotate); }

    public static boolean isAutoSync() { return getBooleanPref(ResIds.ResourceIds.key_auto_sync, ResIds.ArrayIds.default_auto_sync); }

    public static boolean isPageDownButtonShown() { return getBooleanPref(ResIds.ResourceIds.pref_key_page_down_button, ResIds.ArrayIds.default_page_down_button); }

    // Login is enabled
    public static boolean isPrivacyModeEnabled() { return getBooleanPref(ResIds.ResourceIds.pref_key_login, ResIds.ArrayIds.default_login); }

    // Search button is shown
    public static boolean isSoundEnabled() { return getBooleanPref(ResIds.ResourceIds.pref_key_search_button, ResIds.ArrayIds.default_search_button); }

    // Unread threads sort first
    public static boolean isTrackingEnabled() { return getBooleanPref(ResIds.ResourceIds.key_unread_first, ResIds.ArrayIds.default_unread_first); }

    public static boolean isAltHeaderLayout() { return getBooleanPref(ResIds.ResourceIds.key_alt_header_layout, ResIds.ArrayIds.default_alt_header_layout); }

    /**
     * Reads the same key as getHighlightColor, so both return the same value.
     */
    public static int getPressedColor() { return getColorPref(ResIds.ResourceIds.key_highlight_color); }

    public static int getFailedColor() { return getColorPref(ResIds.ResourceIds.key_failed_color); }

    public static int getEmptyTextColor() { return getColorPref(ResIds.ResourceIds.key_empty_text_color); }

    /**
     * Same value as getEmptyTextColor.
     */
    public static int getColorZ2() { return getEmptyTextColor(); }

    public static int getColorV3() { return getDividerColor(); }

    public static int getColorP3() { return getColorPref(ResIds.ResourceIds.key_status_background_color); }

    public static int getColorQ3() { return getColorPref(ResIds.ResourceIds.key_status_text_color); }

    public static int getToggleBackgroundColor() { return getColorPref(ResIds.ResourceIds.key_toggle_background_color); }

    public static int getToggleTextColor() { return getColorPref(ResIds.ResourceIds.key_toggle_text_color); }

    public static int getImageLinkColor() { return getColorPref(ResIds.ResourceIds.key_image_link_color); }

    public static int getCompletedImageLinkColor() { return getColorPref(ResIds.ResourceIds.key_completed_image_link_color); }

    public static int getFailedImageLinkColor() { return getColorPref(ResIds.ResourceIds.key_failed_image_link_color); }

    public static int getIgnoredLinkColor() { return getColorPref(ResIds.ResourceIds.key_ignored_link_color); }

    public static int getRedirectImageLinkColor() { return getColorPref(ResIds.ResourceIds.key_redirect_image_link_color); }

    public static int getSubtitleLinkColor() { return getColorPref(ResIds.ResourceIds.key_subtitle_link_color); }

    /**
     * Returns the same cached list as getAccentColorList.
     */
    public static ColorStateList getColorListN() { return getAccentColorList(); }

    public static ColorStateList getColorListO() { return getSecondaryColorList(); }

    public static ColorStateList getDefaultTextColors() { return getCheckedColorList(); }

    /**
     * Not cached: each call builds a new ColorStateList from the current sub-text color.
     */
    public static ColorStateList getMessageTextColors() { return createColorStateList(getSubTextColor()); }

    public static Drawable getListSelector() { return createPlainDrawable(); }

    /**
     * Always 1, via getMinimumSelection.
     */
    public static int getDividerSize() { return getMinimumSelection(); }

    /**
     * The typeface aliases below return the same cached objects as the methods they call, so
     * resetTypefaceCache affects them too.
     */
    public static Typeface getTypeface() { return getCaptionTypeface(); }

    public static Typeface getDefaultTypeface() { return getFooterTypeface(); }

    public static Typeface getTypefaceE() { return getTitleTypeface(); }

    public static Typeface getTypefaceG() { return getLineTypeface(); }

    public static Typeface getDetailTypeface() { return getTitleTypeface(); }

    public static Typeface getHeadingTypeface() { return getHeaderTypeface(); }

    public static Typeface getMonospaceTypeface() { return getContentTypeface(); }

    /**
     * The size aliases return whole-number scales read through getIntResourcePref.
     */
    public static float getTextSize() { return getCaptionScale(); }

    public static float getBodyTextSize() { return getContentScale(); }

    public static float getHeaderTextSize() { return getHeaderScale(); }

    /**
     * -1 marks not computed, which lets a computed 0 still be cached; neither reset method clears
     * this or cachedDefaultDensity.
     */
    private static int cachedDefaultSize = -1;
    private static int cachedDefaultDensity = -1;
    /**
     * The color caches start null and are rebuilt lazily after resetColorCache sets them back to
     * null.
     */
    private static ColorStateList cachedAccentColors;
    private static ColorStateList cachedSecondaryColors;
    private static TabColors cachedTabColors;
    private static ButtonColors cachedButtonColors;
    private static ListColors cachedListColors;
    private static ColorStateList cachedCheckedColors;
    private static SwatchColors cachedSwatchColors;
    /**
     * The typeface caches start null and are rebuilt lazily after resetTypefaceCache.
     */
    private static Typeface cachedFooterTypeface;
    private static Typeface cachedLineTypeface;
    private static Typeface cachedCaptionTypeface;
    private static Typeface cachedContentTypeface;
    private static Typeface cachedTitleTypeface;
    private static Typeface cachedBodyTypeface;
    private static Typeface cachedHeaderTypeface;
    /**
     * Zero marks not computed for this value, cachedSecondaryDensity and cachedLineSpacing;
     * resetTypefaceCache zeroes the title scale and line spacing.
     */
    private static int cachedTitleScale;
    private static int cachedSecondaryDensity;
    private static int cachedLineSpacing;
}
