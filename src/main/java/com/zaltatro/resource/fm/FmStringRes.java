/*
 * Each R.string id is copied into a constant of the same name. The text itself comes from a
 * Resources getString call, so the language shown follows the device's resource configuration.
 */
package com.zaltatro.resource.fm;

import com.zaltatro.res.R;

/** The module's strings, by the names its code uses (values from the generated R). */
public final class FmStringRes {
	/**
	 * comm_no_network and fm_no_network are distinct ids, and so are the two share_ entries, which
	 * keep their R names without an fm_ prefix.
	 */
	public static final int comm_no_network = R.string.comm_no_network;
	public static final int fm_all_title_text = R.string.fm_all_title_text;
	public static final int fm_collect_cancel_tip = R.string.fm_collect_cancel_tip;
	public static final int fm_collect_success_tip = R.string.fm_collect_success_tip;
	public static final int fm_distinguish_fail = R.string.fm_distinguish_fail;
	public static final int fm_distinguish_success = R.string.fm_distinguish_success;
	public static final int fm_favourite = R.string.fm_favourite;
	public static final int fm_favourite_cancel = R.string.fm_favourite_cancel;
	public static final int fm_flow_auto_tip = R.string.fm_flow_auto_tip;
	public static final int fm_flow_high_tip = R.string.fm_flow_high_tip;
	public static final int fm_flow_low_tip = R.string.fm_flow_low_tip;
	public static final int fm_has_cancel_collect_radio_tip = R.string.fm_has_cancel_collect_radio_tip;
	public static final int fm_has_delete_chosed_radio_tip = R.string.fm_has_delete_chosed_radio_tip;
	public static final int fm_has_delete_history_tip = R.string.fm_has_delete_history_tip;
	public static final int fm_mine_collect_fm = R.string.fm_mine_collect_fm;
	public static final int fm_mine_recent_fm = R.string.fm_mine_recent_fm;
	public static final int fm_mine_title_text = R.string.fm_mine_title_text;
	public static final int fm_near_title_text = R.string.fm_near_title_text;
	public static final int fm_network_fail_tip = R.string.fm_network_fail_tip;
	public static final int fm_no_network = R.string.fm_no_network;
	public static final int fm_no_radio_has_select_tip = R.string.fm_no_radio_has_select_tip;
	public static final int fm_re_distinguish = R.string.fm_re_distinguish;
	/**
	 * The no-result message is split into _left and _right ids, which are two separate strings and
	 * are fetched separately.
	 */
	public static final int fm_search_no_result_left = R.string.fm_search_no_result_left;
	public static final int fm_search_no_result_right = R.string.fm_search_no_result_right;
	public static final int share_chooser_title = R.string.share_chooser_title;
	/**
	 * Renaming a string resource changes its R field, so the matching line here stops compiling
	 * instead of failing at run time.
	 */
	public static final int share_success = R.string.share_success;
}
