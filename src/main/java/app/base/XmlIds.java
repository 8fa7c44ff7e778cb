/*
 * Exposes XML resource identifiers as mutable static fields: three fixed numeric values and the
 * preference screens read from R.xml.
 */
package app.base;

import com.gmail.aosoan.ciisaa.R;

abstract public class XmlIds {
    public static int a = 2131820544;
    public static int b = 2131820545;
    public static int c = 2131820546;
    public static int prefs = R.xml.prefs;
    public static int colorSchemePrefs = R.xml.color_scheme_prefs;
    public static int fontAndSpacingPrefs = R.xml.font_and_spacing_prefs;
}
