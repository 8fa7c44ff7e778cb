package app.base;

/**
 * Style IDs sit in a separate numeric range from ResourceIds. The values rise with the letter,
 * with small gaps that must stay as the resource table assigns them.
 */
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
}
