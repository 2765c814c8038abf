package com.zaltatro.resource.fm;

import com.zaltatro.res.R;

/** The module's fractions, by the names its code uses (values from the generated R). */
public final class FmFractionRes {
	/**
	 * Fraction ids; Resources.getFraction turns them into values against a base and a parent
	 * multiplier.
	 */
	public static final int fm_player_nor_mini_shadow_h = R.fraction.fm_player_nor_mini_shadow_h;
	public static final int fm_player_nor_title_title_shadow_h = R.fraction.fm_player_nor_title_title_shadow_h;
}
