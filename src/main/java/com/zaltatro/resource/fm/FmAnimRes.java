package com.zaltatro.resource.fm;

import com.zaltatro.res.R;

/** The module's animations, by the names its code uses (values from the generated R). */
public final class FmAnimRes {
	/**
	 * Each field copies the generated R id, so renaming an animation resource means renaming its
	 * field here too.
	 */
	public static final int fm_location_popuwindow_dismiss_item = R.anim.fm_location_popuwindow_dismiss_item;
	public static final int fm_location_popuwindow_dismiss_lastitem = R.anim.fm_location_popuwindow_dismiss_lastitem;
	public static final int fm_location_popuwindow_show_item = R.anim.fm_location_popuwindow_show_item;
	public static final int fm_play_page_loading_rotate = R.anim.fm_play_page_loading_rotate;
}
