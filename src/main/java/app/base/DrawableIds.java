/*
 * Groups drawable ids as public static mutable int fields: a block of fixed literals, followed by
 * fields read from R.drawable when the class initializes.
 */
package app.base;

import com.gmail.aosoan.ciisaa.R;

public abstract class DrawableIds {

	/**
	 * The literal values here stay fixed whatever R holds after a rebuild, while the R-based
	 * fields below follow R.
	 */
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
	/**
	 * Each field from here takes a distinct R.drawable id. They are not final, so they cannot be
	 * case labels, and a reassignment anywhere changes the drawable id that every later reader
	 * sees.
	 */
	public static int dropdownBackground = R.drawable.dropdown_background;
	public static int fileIcon = R.drawable.file_icon;
	public static int folderIcon = R.drawable.folder_icon;
	public static int progressBackground = R.drawable.progress_background;
	public static int progressSpinner = R.drawable.progress_spinner;
	public static int boardIcon = R.drawable.board_icon;
	public static int boardIconChecked = R.drawable.board_icon_checked;
	public static int folderOpenIcon = R.drawable.folder_open_icon;
	public static int ic_board_list = R.drawable.ic_board_list;
	public static int ic_dropdown = R.drawable.ic_dropdown;
	public static int ic_subject = R.drawable.ic_subject;
	public static int memberIcon = R.drawable.member_icon;
	public static int movieMemberIcon = R.drawable.movie_member_icon;
	public static int staticFolderIcon = R.drawable.static_folder_icon;
	public static int staticFolderOpenIcon = R.drawable.static_folder_open_icon;
	public static int staticMemberIcon = R.drawable.static_member_icon;
	public static int subjectIcon = R.drawable.subject_icon;
	public static int videoMemberIcon = R.drawable.video_member_icon;
}
