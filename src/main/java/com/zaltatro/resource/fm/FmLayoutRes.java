/*
 * Each R.layout id is copied into a static int of the same name when the class is first used.
 * Inflating one still goes through a LayoutInflater or setContentView.
 */
package com.zaltatro.resource.fm;

import com.zaltatro.res.R;

/** The module's layouts, by the names its code uses (values from the generated R). */
public final class FmLayoutRes {
	public static final int fm_activity_main = R.layout.fm_activity_main;
	/**
	 * The collect and recent head-view layouts have two separate ids. Renaming either layout file
	 * changes its R field, and the matching line here then fails to compile.
	 */
	public static final int fm_common_collect_headview_layout = R.layout.fm_common_collect_headview_layout;
	public static final int fm_common_recent_headview_layout = R.layout.fm_common_recent_headview_layout;
	public static final int fm_flow_layout = R.layout.fm_flow_layout;
	public static final int fm_flow_title_layout = R.layout.fm_flow_title_layout;
	public static final int fm_fragment_category = R.layout.fm_fragment_category;
	public static final int fm_fragment_edit = R.layout.fm_fragment_edit;
	public static final int fm_fragment_location = R.layout.fm_fragment_location;
	public static final int fm_fragment_play = R.layout.fm_fragment_play;
	public static final int fm_fragment_province = R.layout.fm_fragment_province;
	public static final int fm_fragment_recent = R.layout.fm_fragment_recent;
	public static final int fm_fragment_search = R.layout.fm_fragment_search;
	public static final int fm_fragment_song_lrc = R.layout.fm_fragment_song_lrc;
	public static final int fm_listview_item_search = R.layout.fm_listview_item_search;
	public static final int fm_listview_item_test = R.layout.fm_listview_item_test;
	public static final int fm_location_province_change = R.layout.fm_location_province_change;
	public static final int fm_location_province_change_item = R.layout.fm_location_province_change_item;
	public static final int fm_mine_fm_adapter_item = R.layout.fm_mine_fm_adapter_item;
	public static final int fm_mine_fm_adapter_item_no_data = R.layout.fm_mine_fm_adapter_item_no_data;
	/**
	 * fm_near_category and its _one, _two and _title_layout variants are four independent layouts,
	 * each with its own id.
	 */
	public static final int fm_near_category = R.layout.fm_near_category;
	public static final int fm_near_category_one = R.layout.fm_near_category_one;
	public static final int fm_near_category_title_layout = R.layout.fm_near_category_title_layout;
	public static final int fm_near_category_two = R.layout.fm_near_category_two;
	public static final int fm_near_fragment_test = R.layout.fm_near_fragment_test;
	public static final int fm_near_search_view = R.layout.fm_near_search_view;
	public static final int fm_play_page_program_item = R.layout.fm_play_page_program_item;
	/**
	 * The alphabetical order breaks at fm_play_menu. Order has no effect, because every constant
	 * is an independent field.
	 */
	public static final int fm_program_item = R.layout.fm_program_item;
	public static final int fm_play_menu = R.layout.fm_play_menu;
	public static final int fm_province_item = R.layout.fm_province_item;
	public static final int fm_search_clear_item = R.layout.fm_search_clear_item;
	public static final int fm_search_history_item = R.layout.fm_search_history_item;
	/**
	 * Like every entry, the last one is initialized from R, so a missing layout shows up as a
	 * compile error here rather than at inflation.
	 */
	public static final int fm_search_item = R.layout.fm_search_item;
}
