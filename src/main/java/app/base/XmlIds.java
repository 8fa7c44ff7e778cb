package app.base;

/**
 * Three consecutive IDs, one per field.
 */
abstract public class XmlIds {
    public static int a = 2131820544;
    public static int b = 2131820545;
    public static int c = 2131820546;
}
