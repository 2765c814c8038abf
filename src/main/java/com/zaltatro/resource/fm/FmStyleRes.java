package com.zaltatro.resource.fm;

import com.zaltatro.res.R;

/** The module's styles and the KGText styleable, by the names its code uses (values from the generated R). */
public final class FmStyleRes {
	/**
	 * The attribute array for obtainStyledAttributes; the KGText_ ints below are indexes into the
	 * TypedArray it returns, not attribute ids.
	 */
	public static final int[] KGText = R.styleable.KGText;
	public static final int KGText_needColorChange = R.styleable.KGText_needColorChange;
	public static final int KGText_textFillColor = R.styleable.KGText_textFillColor;
	public static final int KGText_textStrokeAlpha = R.styleable.KGText_textStrokeAlpha;
	public static final int KGText_textStrokeColor = R.styleable.KGText_textStrokeColor;
	public static final int KGText_textStrokeWidth = R.styleable.KGText_textStrokeWidth;
	/**
	 * Style ids, for use as dialog or popup themes.
	 */
	public static final int fm_FullScreenDialog = R.style.fm_FullScreenDialog;
	public static final int fm_PopMenu = R.style.fm_PopMenu;
	public static final int fm_program_dialog_style = R.style.fm_program_dialog_style;
}
