/*
 * Lists ids for font dialog titles, messages, block-list screen strings and dialog titles as
 * public static mutable int fields, plus one literal id and one color id.
 */
package app.base;

import com.gmail.aosoan.ciisaa.R;

public abstract class StringIds {

	/**
	 * A fixed literal that stays as written whatever values R holds after a rebuild.
	 */
	public static int ID_7F05005A = 2131034202;
	/**
	 * This field takes R.color, not R.string, so passing it where a string id is expected would
	 * look up the wrong resource type.
	 */
	public static int background_color = R.color.background_color;
	public static int commentFontTitle = R.string.commentFontTitle;
	public static int defaultNgProfileName = R.string.defaultNgProfileName;
	public static int fontDialogTitle = R.string.fontDialogTitle;
	public static int generalFontTitle = R.string.generalFontTitle;
	public static int idAndLabelFontTitle = R.string.idAndLabelFontTitle;
	public static int invalidFontFileMessage = R.string.invalidFontFileMessage;
	public static int invalidPathMessage = R.string.invalidPathMessage;
	public static int keywordFontTitle = R.string.keywordFontTitle;
	public static int lineNumberFontTitle = R.string.lineNumberFontTitle;
	public static int quotedFontTitle = R.string.quotedFontTitle;
	public static int referenceViewFontTitle = R.string.referenceViewFontTitle;
	public static int storagePermissionDeniedMessage = R.string.storagePermissionDeniedMessage;
	/**
	 * From here, each block-list string is a distinct R.string id. The help entries jump from 5 to
	 * 7, so code that assumes a contiguous numbered set will find no black_list_help_6 here.
	 */
	public static int black_list_help_1 = R.string.black_list_help_1;
	public static int black_list_help_2 = R.string.black_list_help_2;
	public static int black_list_help_3 = R.string.black_list_help_3;
	public static int black_list_help_4 = R.string.black_list_help_4;
	public static int black_list_help_5 = R.string.black_list_help_5;
	public static int black_list_help_7 = R.string.black_list_help_7;
	public static int black_list_dialog_status_message = R.string.black_list_dialog_status_message;
	public static int black_list_fetch_error_title = R.string.black_list_fetch_error_title;
	public static int black_list_add_board_title = R.string.black_list_add_board_title;
	public static int black_list_edit_board_title = R.string.black_list_edit_board_title;
	public static int black_list_new_category_title = R.string.black_list_new_category_title;
	public static int black_list_rename_category_title = R.string.black_list_rename_category_title;
	public static int black_list_move_board_title = R.string.black_list_move_board_title;
	public static int black_list_reorder_title = R.string.black_list_reorder_title;
	/**
	 * The dialog titles and the status text close the table. Like every field here, they are
	 * non-final and can be reassigned by any class.
	 */
	public static int dlg_title_confirm = R.string.dlg_title_confirm;
	public static int dlg_title_error = R.string.dlg_title_error;
	public static int dlg_title_warning_2 = R.string.dlg_title_warning_2;
	public static int status_canceled = R.string.status_canceled;
}
