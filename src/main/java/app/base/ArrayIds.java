/*
 * Exposes boolean resource ids, mostly default setting flags, as public static mutable int fields,
 * together with a block of fixed literal ids. Several fields are aliases: each of seven font flags
 * can be reached under three names. Code reading one name and code reading another see the same id
 * only as long as no class reassigns either field.
 */
package app.base;

import com.gmail.aosoan.ciisaa.R;

public abstract class ArrayIds {

	/**
	 * These fields are plain literals, so they do not change when R is rebuilt, unlike the
	 * R.bool-based fields after them. Being non-final, they can also be reassigned at run time by
	 * any class.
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
	/**
	 * Seven per-area font flags start here. The two alias blocks at the end of the class point
	 * back at these same seven R.bool ids.
	 */
	public static int default_footer_font_custom = R.bool.default_footer_font_custom;
	public static int default_line_font_custom = R.bool.default_line_font_custom;
	public static int default_title_font_custom = R.bool.default_title_font_custom;
	public static int default_caption_font_custom = R.bool.default_caption_font_custom;
	public static int default_content_font_custom = R.bool.default_content_font_custom;
	public static int default_header_font_custom = R.bool.default_header_font_custom;
	public static int default_body_font_custom = R.bool.default_body_font_custom;
	/**
	 * From here on, each remaining default flag maps one field to one distinct R.bool id.
	 */
	public static int default_always_hidden = R.bool.default_always_hidden;
	public static int default_animation = R.bool.default_animation;
	public static int default_auto_load_images = R.bool.default_auto_load_images;
	public static int default_auto_reload = R.bool.default_auto_reload;
	public static int default_auto_save = R.bool.default_auto_save;
	public static int default_auto_scroll = R.bool.default_auto_scroll;
	public static int default_compact_mode = R.bool.default_compact_mode;
	public static int default_confirm_delete = R.bool.default_confirm_delete;
	public static int default_double_tap = R.bool.default_double_tap;
	public static int default_fullscreen = R.bool.default_fullscreen;
	public static int default_image_preview = R.bool.default_image_preview;
	public static int default_logging = R.bool.default_logging;
	public static int default_long_press = R.bool.default_long_press;
	public static int default_network_access = R.bool.default_network_access;
	public static int default_notify = R.bool.default_notify;
	public static int default_prompt = R.bool.default_prompt;
	public static int default_retain_state = R.bool.default_retain_state;
	public static int default_show_hints = R.bool.default_show_hints;
	public static int default_smooth_scroll = R.bool.default_smooth_scroll;
	public static int default_status_bar_hidden = R.bool.default_status_bar_hidden;
	public static int default_swipe = R.bool.default_swipe;
	public static int default_sync = R.bool.default_sync;
	public static int default_tablet_layout = R.bool.default_tablet_layout;
	public static int default_thumbnail = R.bool.default_thumbnail;
	public static int default_toolbar_auto_hide = R.bool.default_toolbar_auto_hide;
	public static int default_vibrate = R.bool.default_vibrate;
	public static int default_wifi_only = R.bool.default_wifi_only;
	public static int default_theme_from_file = R.bool.default_theme_from_file;
	public static int default_use_external_storage = R.bool.default_use_external_storage;
	public static int default_log_external = R.bool.default_log_external;
	public static int default_auto_rotate = R.bool.default_auto_rotate;
	public static int default_auto_sync = R.bool.default_auto_sync;
	public static int default_save_on_exit = R.bool.default_save_on_exit;
	public static int default_alt_header_layout = R.bool.default_alt_header_layout;
	public static int default_unread_first = R.bool.default_unread_first;
	public static int default_search_button = R.bool.default_search_button;
	public static int default_page_down_button = R.bool.default_page_down_button;
	public static int default_login = R.bool.default_login;
	/**
	 * From here on, each value repeats an R.bool id declared above, in pairs. A def...FontMode
	 * name and a defaultFontEnabledSlotN name both take the same id as one default_*_font_custom
	 * field, so each of those seven ids has three fields.
	 */
	public static int defSmallFontMode = R.bool.default_footer_font_custom;
	public static int defaultFontEnabledSlot1 = R.bool.default_footer_font_custom;
	public static int defLargeFontMode = R.bool.default_line_font_custom;
	public static int defaultFontEnabledSlot2 = R.bool.default_line_font_custom;
	public static int defHeadingFontMode = R.bool.default_title_font_custom;
	public static int defaultFontEnabledSlot3 = R.bool.default_title_font_custom;
	public static int defCaptionFontMode = R.bool.default_caption_font_custom;
	public static int defaultFontEnabledSlot4 = R.bool.default_caption_font_custom;
	/**
	 * Slot numbering does not follow the declaration order above. Slot 5 is the body flag and slot
	 * 6 the content flag, although content is declared before body, and slot 7 is the header flag.
	 * Anyone matching slots to areas must go by these initializers.
	 */
	public static int defBasicFontMode = R.bool.default_body_font_custom;
	public static int defaultFontEnabledSlot5 = R.bool.default_body_font_custom;
	/**
	 * defMediumFontMode is tied to the content flag, and defBoldFontMode below it to the header
	 * flag, so the mode names do not match the area names of the ids they hold.
	 */
	public static int defMediumFontMode = R.bool.default_content_font_custom;
	public static int defaultFontEnabledSlot6 = R.bool.default_content_font_custom;
	public static int defBoldFontMode = R.bool.default_header_font_custom;
	public static int defaultFontEnabledSlot7 = R.bool.default_header_font_custom;
}
