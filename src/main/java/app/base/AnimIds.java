/*
 * Gathers layout and animation resource ids into public static int fields so other code can read
 * them through one class. The fields are not final, so they are not compile-time constants. They
 * cannot serve as switch case labels, they are set when the class first initializes, and a
 * reassignment from any class changes the value for every reader. The abstract modifier keeps the
 * class itself from being instantiated.
 */
package app.base;

import com.gmail.aosoan.ciisaa.R;

public abstract class AnimIds {

	/**
	 * The fields in this group hold fixed integer literals rather than references into R. Their
	 * values therefore stay as written, regardless of what R holds after a rebuild.
	 */
	public static int ID_7F0B0000 = 2131427328;
	public static int ID_7F0B001D = 2131427357;
	public static int ID_7F0B001E = 2131427358;
	public static int ID_7F0B001F = 2131427359;
	public static int ID_7F0B0020 = 2131427360;
	public static int ID_7F0B0021 = 2131427361;
	public static int ID_7F0B0022 = 2131427362;
	public static int ID_7F0B0023 = 2131427363;
	public static int ID_7F0B0025 = 2131427365;
	public static int ID_7F0B0027 = 2131427367;
	public static int ID_7F0B0028 = 2131427368;
	public static int ID_7F0B0029 = 2131427369;
	public static int ID_7F0B002A = 2131427370;
	public static int ID_7F0B002B = 2131427371;
	public static int ID_7F0B002C = 2131427372;
	public static int ID_7F0B002D = 2131427373;
	public static int ID_7F0B002E = 2131427374;
	public static int ID_7F0B002F = 2131427375;
	public static int ID_7F0B0030 = 2131427376;
	public static int ID_7F0B0031 = 2131427377;
	public static int ID_7F0B0032 = 2131427378;
	public static int ID_7F0B0033 = 2131427379;
	public static int ID_7F0B0034 = 2131427380;
	public static int ID_7F0B0035 = 2131427381;
	public static int ID_7F0B0036 = 2131427382;
	public static int ID_7F0B0037 = 2131427383;
	public static int ID_7F0B0038 = 2131427384;
	public static int ID_7F0B0041 = 2131427393;
	public static int ID_7F0B0043 = 2131427395;
	public static int ID_7F0B0044 = 2131427396;
	public static int ID_7F0B0045 = 2131427397;
	public static int ID_7F0B0046 = 2131427398;
	public static int ID_7F0B0047 = 2131427399;
	public static int ID_7F0B0048 = 2131427400;
	public static int ID_7F0B0049 = 2131427401;
	public static int ID_7F0B004A = 2131427402;
	public static int ID_7F0B004B = 2131427403;
	public static int ID_7F0B004D = 2131427405;
	public static int ID_7F0B004E = 2131427406;
	public static int ID_7F0B0052 = 2131427410;
	public static int ID_7F0B0053 = 2131427411;
	public static int ID_7F0B0054 = 2131427412;
	public static int ID_7F0B0055 = 2131427413;
	public static int ID_7F0B0056 = 2131427414;
	public static int ID_7F0B0057 = 2131427415;
	public static int ID_7F0B0058 = 2131427416;
	public static int ID_7F0B0059 = 2131427417;
	public static int ID_7F0B005A = 2131427418;
	public static int ID_7F0B005B = 2131427419;
	public static int ID_7F0B005D = 2131427421;
	public static int ID_7F0B005E = 2131427422;
	public static int ID_7F0B005F = 2131427423;
	/**
	 * From here each field copies an id from R.layout or R.anim at class initialization, so it
	 * takes whatever value R had when the app was built.
	 */
	public static int CHECK_LIST_ITEM = R.layout.check_list_item;
	public static int HTML_DIALOG_LAYOUT = R.layout.html_dialog;
	public static int LIST_DIALOG_LAYOUT = R.layout.list_dialog_ok;
	/**
	 * SIMPLE_LIST_ITEM and simple_list_item both take R.layout.simple_list_item. Because both are
	 * mutable, reassigning one leaves the other unchanged, so readers of the two names can end up
	 * with different ids.
	 */
	public static int SIMPLE_LIST_ITEM = R.layout.simple_list_item;
	public static int list_dialog = R.layout.list_dialog;
	public static int radio_list_item = R.layout.radio_list_item;
	public static int reorder_dialog = R.layout.reorder_dialog;
	public static int simple_list_dialog = R.layout.simple_list_dialog;
	public static int simple_list_item = R.layout.simple_list_item;
	public static int text_dialog = R.layout.text_dialog;
	public static int text_input_dialog = R.layout.text_input_dialog;
	public static int colorValueDialog = R.layout.color_value_dialog;
	public static int color_preference_widget = R.layout.color_preference_widget;
	public static int search_ng_dialog = R.layout.search_ng_dialog;
	public static int spinner_dropdown_item = R.layout.spinner_dropdown_item;
	/**
	 * finishEnter and finishExit hold animation ids, not layouts, even though they sit among the
	 * layout fields.
	 */
	public static int finishEnter = R.anim.finish_enter;
	public static int finishExit = R.anim.finish_exit;
	public static int export_dialog = R.layout.export_dialog;
	public static int res_list_dialog = R.layout.res_list_dialog;
	public static int U = R.layout.subject_info_dialog;
	public static int activity_subjects = R.layout.activity_subjects;
	public static int boardEditDialog = R.layout.board_edit_dialog;
	public static int dialogLayout = R.layout.apply_dialog;
	public static int favorites_activity = R.layout.favorites_activity;
	public static int favorites_row = R.layout.favorites_row;
	public static int subject_row = R.layout.subject_row;
	public static int COOKIE_DIALOG = R.layout.cookie_dialog;
	public static int LINK_DIALOG = R.layout.link_dialog;
	/**
	 * closeEnter and closeExit take the same R.anim values as ThemeIds.close_enter and
	 * ThemeIds.close_exit, so two classes expose each of these ids under different names.
	 */
	public static int closeEnter = R.anim.close_enter;
	public static int closeExit = R.anim.close_exit;
	public static int sessionExportActivity = R.layout.session_export_activity;
	public static int O = R.layout.session_import_activity;
	public static int activity_scoped_storage_migration = R.layout.activity_scoped_storage_migration;
	public static int searchOptionsDialog = R.layout.search_options_dialog;
}
