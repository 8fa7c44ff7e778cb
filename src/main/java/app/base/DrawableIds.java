package app.base;

/**
 * Each value is the decimal form of the hex in its name. Example: 0x7F070055 = 2131165269.
 * Suffixes skip numbers, so this is not a contiguous range.
 */
public abstract class DrawableIds {

	public static int ID_7F070055 = 2131165269;
	public static int ID_7F07005B = 2131165275;
	public static int ID_7F070080 = 2131165312;
	public static int ID_7F070081 = 2131165313;
	public static int ID_7F070082 = 2131165314;
	public static int ID_7F070085 = 2131165317;
	public static int ID_7F070086 = 2131165318;
	public static int ID_7F070087 = 2131165319;
	public static int ID_7F070088 = 2131165320;
	public static int ID_7F070089 = 2131165321;
	public static int ID_7F07008A = 2131165322;
	public static int ID_7F07008B = 2131165323;
	public static int ID_7F07008C = 2131165324;
	public static int ID_7F07008D = 2131165325;
	public static int ID_7F07008E = 2131165326;
	public static int ID_7F07009B = 2131165339;
	public static int ID_7F07009F = 2131165343;
	public static int ID_7F0700A0 = 2131165344;
	public static int ID_7F0700A1 = 2131165345;
	public static int ID_7F0700A2 = 2131165346;
	public static int ID_7F0700A3 = 2131165347;
}
