/*
 * Holds one literal id and five R.menu ids, including context and history menus, as mutable static
 * int fields.
 */
package app.base;

import com.gmail.aosoan.ciisaa.R;

public abstract class MenuIds {

	public static int ID_7F0300A5 = 2130903205;
	public static int fileContextMenu = R.menu.file_context_menu;
	public static int black_list_list_menu = R.menu.black_list_list_menu;
	public static int black_list_menu = R.menu.black_list_menu;
	public static int nameHistory = R.menu.name_history;
	public static int mailHistory = R.menu.mail_history;
}
