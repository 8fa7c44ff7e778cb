/*
 * Collects ids for screens, dialogs, list rows and context or options menus in one mutable static
 * table. It mixes R.layout and R.menu values with twenty fixed literals.
 */
package app.base;

import com.gmail.aosoan.ciisaa.R;

public abstract class LayoutIds {

	/**
	 * These twenty literals keep their written values regardless of R, while the fields after them
	 * are read from R when the class initializes.
	 */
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
	public static int fileChooserLayout = R.layout.file_chooser;
	public static int fileListItem = R.layout.file_list_item;
	/**
	 * Menu ids from R.menu sit among the layout ids. The initializer, not the class name, tells
	 * whether a field suits a layout inflater or a menu inflater.
	 */
	public static int reorder_context_menu = R.menu.reorder_context_menu;
	public static int fontChooserDialog = R.layout.font_chooser_dialog;
	public static int res_body_menu = R.menu.res_body_menu;
	public static int res_header_menu = R.menu.res_header_menu;
	public static int res_link_menu = R.menu.res_link_menu;
	public static int black_list_activity = R.layout.black_list_activity;
	public static int black_list_row = R.layout.black_list_row;
	public static int board_menu = R.menu.board_menu;
	public static int favorites_context = R.menu.favorites_context;
	public static int favorites_options = R.menu.favorites_options;
	public static int subject_menu = R.menu.subject_menu;
	public static int subjects_menu = R.menu.subjects_menu;
	public static int subject_options_dialog = R.layout.subject_options_dialog;
	/**
	 * folderPickerDialog and postEditor are layouts, while searchHistoryMenu is a menu, again
	 * mixed in one run.
	 */
	public static int folderPickerDialog = R.layout.folder_picker_dialog;
	public static int postEditor = R.layout.post_editor;
	public static int searchHistoryMenu = R.menu.search_history_menu;
}
