package app.base;

/**
 * This is a contiguous run from 0x7F0C0000 = 2131492864 to 0x7F0C0013 = 2131492883, with values
 * rising by 1.
 */
public abstract class LayoutIds {

	public static int ID_7F0C0000 = 2131492864;
	public static int ID_7F0C0001 = 2131492865;
	public static int ID_7F0C0002 = 2131492866;
	public static int ID_7F0C0003 = 2131492867;
	public static int ID_7F0C0004 = 2131492868;
	public static int ID_7F0C0005 = 2131492869;
	public static int ID_7F0C0006 = 2131492870;
	public static int ID_7F0C0007 = 2131492871;
	public static int ID_7F0C0008 = 2131492872;
	public static int ID_7F0C0009 = 2131492873;
	public static int ID_7F0C000A = 2131492874;
	public static int ID_7F0C000B = 2131492875;
	public static int ID_7F0C000C = 2131492876;
	public static int ID_7F0C000D = 2131492877;
	public static int ID_7F0C000E = 2131492878;
	public static int ID_7F0C000F = 2131492879;
	public static int ID_7F0C0010 = 2131492880;
	public static int ID_7F0C0011 = 2131492881;
	public static int ID_7F0C0012 = 2131492882;
	public static int ID_7F0C0013 = 2131492883;
}
