package com.zaltatro.resource.fm;

import com.zaltatro.res.R;

/** The module's text colours, by the names its code uses (values from the generated R). */
public final class FmTextColorRes {
	/**
	 * Taken from R.color, the same table that FmColorRes uses.
	 */
	public static final int fm_location_text_color = R.color.fm_location_text_color;
}
