/*
 * Holds six literal ids and four R.anim ids. close_enter and close_exit duplicate
 * AnimIds.closeEnter and AnimIds.closeExit, which read the same R.anim values.
 */
package app.base;

import com.gmail.aosoan.ciisaa.R;

public abstract class ThemeIds {

	public static int ID_7F01000C = 2130771980;
	public static int ID_7F01000D = 2130771981;
	public static int ID_7F010010 = 2130771984;
	public static int ID_7F010011 = 2130771985;
	public static int ID_7F010014 = 2130771988;
	public static int ID_7F010015 = 2130771989;
	public static int board_lists_enter = R.anim.board_lists_enter;
	public static int board_lists_exit = R.anim.board_lists_exit;
	public static int close_enter = R.anim.close_enter;
	public static int close_exit = R.anim.close_exit;
}
