package com.zaltatro.resource.fm;

import com.zaltatro.res.R;

/** The module's colours, by the names its code uses (values from the generated R). */
public final class FmColorRes {
	/**
	 * These are colour resource ids, not colour values; resolve them through Resources before
	 * drawing.
	 */
	public static final int fm_light_blue = R.color.fm_light_blue;
	public static final int fm_list_item_pressed_color = R.color.fm_list_item_pressed_color;
	public static final int fm_play_page_menu_bg = R.color.fm_play_page_menu_bg;
	public static final int fm_play_panel_song_name_color = R.color.fm_play_panel_song_name_color;
	public static final int half_alph_black = R.color.half_alph_black;
	public static final int white = R.color.white;
}
