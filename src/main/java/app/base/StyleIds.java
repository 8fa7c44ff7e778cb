/*
 * Collects style resource identifiers in public static fields, some fixed as numeric literals and
 * the rest copied from the generated R.style class when this class is initialised. None of the
 * fields is final, so any code can reassign them, and readers see whatever value was stored last.
 */
package app.base;

import com.gmail.aosoan.ciisaa.R;

abstract public class StyleIds {
    public static int a = 2131689653;
    public static int b = 2131689655;
    public static int c = 2131689656;
    public static int d = 2131689657;
    public static int e = 2131689658;
    public static int f = 2131689659;
    public static int g = 2131689660;
    public static int h = 2131689661;
    public static int i = 2131689662;
    public static int j = 2131689663;
    public static int k = 2131689664;
    public static int l = 2131689665;
    public static int m = 2131689667;
    public static int n = 2131689668;
    public static int o = 2131689669;
    public static int p = 2131689670;
    public static int q = 2131689671;
    public static int r = 2131689673;
    public static int s = 2131689674;
    /**
     * The named fields from here on read R.style at class initialisation, so they follow the
     * resource build, unlike the literal values above.
     */
    public static int DARK_THEME = R.style.DARK_THEME;
    public static int LIGHT_THEME = R.style.LIGHT_THEME;
    public static int dialog_theme = R.style.dialog_theme;
    public static int dialog_theme_alt = R.style.dialog_theme_alt;
    public static int themeDark = R.style.themeDark;
    public static int themeLight = R.style.themeLight;
    /**
     * The default and alternate preference themes map to PrefsTheme and PrefsTheme_Light, not to
     * themeDark or themeLight.
     */
    public static int themeDefault = R.style.PrefsTheme;
    public static int themeAlternate = R.style.PrefsTheme_Light;
    public static int board_lists_theme = R.style.board_lists_theme;
    public static int board_lists_theme_alt = R.style.board_lists_theme_alt;
    public static int theme_dark = R.style.theme_dark;
    public static int theme_favorites = R.style.theme_favorites;
    public static int theme_favorites_alt = R.style.theme_favorites_alt;
    public static int theme_light = R.style.theme_light;
    public static int editorTheme = R.style.editorTheme;
    public static int editorThemeAlt = R.style.editorThemeAlt;
    /**
     * DIALOG_STYLE resolves to the postDialog style rather than to dialog_theme.
     */
    public static int DIALOG_STYLE = R.style.postDialog;
    public static int sessionExportTheme = R.style.sessionExportTheme;
    public static int sessionExportThemeAlt = R.style.sessionExportThemeAlt;
    public static int activity_theme = R.style.activity_theme;
    public static int activity_theme_alt = R.style.activity_theme_alt;
}
