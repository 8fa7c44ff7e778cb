package app.base;

/**
 * Each value is the decimal form of the hex in its name, and values rise by 1 with the suffix.
 * Example: 0x7F040002 = 2130968578.
 */
public abstract class ArrayIds {

	/**
	 * These fields are public and not final, so any code can reassign them at runtime.
	 */
	public static int ID_7F040002 = 2130968578;
	public static int ID_7F040003 = 2130968579;
	public static int ID_7F040004 = 2130968580;
	public static int ID_7F040005 = 2130968581;
	public static int ID_7F040006 = 2130968582;
	public static int ID_7F040007 = 2130968583;
	public static int ID_7F040008 = 2130968584;
	public static int ID_7F040009 = 2130968585;
	public static int ID_7F04000A = 2130968586;
	public static int ID_7F04000B = 2130968587;
	public static int ID_7F04000C = 2130968588;
	public static int ID_7F04000D = 2130968589;
	public static int ID_7F04000E = 2130968590;
	public static int ID_7F04000F = 2130968591;
	public static int ID_7F040010 = 2130968592;
	public static int ID_7F040011 = 2130968593;
	public static int ID_7F040012 = 2130968594;
	public static int ID_7F040013 = 2130968595;
	public static int ID_7F040014 = 2130968596;
	public static int ID_7F040015 = 2130968597;
	public static int ID_7F040016 = 2130968598;
	public static int ID_7F040017 = 2130968599;
	public static int ID_7F040018 = 2130968600;
	public static int ID_7F040019 = 2130968601;
	public static int ID_7F04001A = 2130968602;
	public static int ID_7F04001B = 2130968603;
	public static int ID_7F04001C = 2130968604;
	public static int ID_7F04001D = 2130968605;
	public static int ID_7F04001E = 2130968606;
	public static int ID_7F04001F = 2130968607;
	public static int ID_7F040020 = 2130968608;
	public static int ID_7F040021 = 2130968609;
	public static int ID_7F040022 = 2130968610;
	public static int ID_7F040023 = 2130968611;
}
