/*
 * Each R.dimen id is copied into a constant of the same name. The value is only an id, so a pixel
 * size still needs a Resources lookup such as getDimensionPixelSize.
 */
package com.zaltatro.resource.fm;

import com.zaltatro.res.R;

/** The module's dimensions, by the names its code uses (values from the generated R). */
public final class FmDimenRes {
	public static final int fm_all_title_height = R.dimen.fm_all_title_height;
	public static final int fm_channel_img_round = R.dimen.fm_channel_img_round;
	public static final int fm_channel_img_width = R.dimen.fm_channel_img_width;
	public static final int fm_page_margin = R.dimen.fm_page_margin;
	/**
	 * The menu height and its without_flow variant are separate R fields with separate ids, and
	 * neither is computed from the other.
	 */
	public static final int fm_player_menu_height = R.dimen.fm_player_menu_height;
	public static final int fm_player_menu_height_without_flow = R.dimen.fm_player_menu_height_without_flow;
	public static final int fm_player_title_bar_height = R.dimen.fm_player_title_bar_height;
	public static final int playing_bar_height_without_shadow = R.dimen.playing_bar_height_without_shadow;
}
