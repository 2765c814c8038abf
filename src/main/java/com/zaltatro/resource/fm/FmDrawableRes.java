/*
 * Each R.drawable id is copied into a constant of the same name when the class is first
 * initialized. Turning an id into a Drawable still needs a Resources or Context lookup.
 */
package com.zaltatro.resource.fm;

import com.zaltatro.res.R;

/** The module's drawables, by the names its code uses (values from the generated R). */
public final class FmDrawableRes {
	public static final int bg_player_queue_back = R.drawable.bg_player_queue_back;
	public static final int default_mv_icon = R.drawable.default_mv_icon;
	public static final int fm_all_province_selected = R.drawable.fm_all_province_selected;
	public static final int fm_bottom_menu_bg = R.drawable.fm_bottom_menu_bg;
	public static final int fm_channel_play_anim = R.drawable.fm_channel_play_anim;
	public static final int fm_collect_icon = R.drawable.fm_collect_icon;
	public static final int fm_distinguish_default_image_normal = R.drawable.fm_distinguish_default_image_normal;
	public static final int fm_distinguish_favorite = R.drawable.fm_distinguish_favorite;
	public static final int fm_distinguish_favorited = R.drawable.fm_distinguish_favorited;
	/**
	 * The _press and _pressed entries are two distinct R fields, so they hold two different ids
	 * and cannot be swapped for each other.
	 */
	public static final int fm_item_more_btn_default_press = R.drawable.fm_item_more_btn_default_press;
	public static final int fm_item_more_btn_default_pressed = R.drawable.fm_item_more_btn_default_pressed;
	public static final int fm_list_item_collect_icon = R.drawable.fm_list_item_collect_icon;
	public static final int fm_list_item_uncollect_icon = R.drawable.fm_list_item_uncollect_icon;
	public static final int fm_listview_selector = R.drawable.fm_listview_selector;
	public static final int fm_near_category_indicator_common = R.drawable.fm_near_category_indicator_common;
	public static final int fm_near_category_indicator_current = R.drawable.fm_near_category_indicator_current;
	/**
	 * There are two play/pause pairs, fm_player_* and radio_ic_playing_bar_*, and each constant
	 * maps only to its own R field.
	 */
	public static final int fm_player_pause = R.drawable.fm_player_pause;
	public static final int fm_player_play = R.drawable.fm_player_play;
	public static final int fm_recent_icon = R.drawable.fm_recent_icon;
	/**
	 * A few names here have no fm_ prefix; like every other entry, each is copied under exactly
	 * the name of its R field.
	 */
	public static final int ic_common_title_bar_close = R.drawable.ic_common_title_bar_close;
	public static final int playing_bar_default_avatar = R.drawable.playing_bar_default_avatar;
	public static final int radio_fm_channel_mark_bg = R.drawable.radio_fm_channel_mark_bg;
	public static final int radio_ic_playing_bar_pause = R.drawable.radio_ic_playing_bar_pause;
	public static final int radio_ic_playing_bar_play = R.drawable.radio_ic_playing_bar_play;
	public static final int radio_play_default_logo = R.drawable.radio_play_default_logo;
}
