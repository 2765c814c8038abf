package com.zaltatro.fm.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;

/**
 * LinearLayout that, while its content is scrolled out to the right, draws a shadow along the
 * content's left edge so the page looks lifted over what it reveals.
 */
public class ShadowLinerLayout extends LinearLayout {
	/**
	 * Fades from transparent on the left to translucent black at the content's edge.
	 */
	private final GradientDrawable shadow = new GradientDrawable(
			GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0x00000000, 0x44000000 });
	private final int shadowWidth;

	public ShadowLinerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (DebugFlags.enabled) {
			System.out.println(Hack.class);
		}
		// Twelve dp in pixels, e.g. density 2 gives 24 px.
		shadowWidth = (int) (12 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children draw first, so the shadow lies above whatever is already painted there.
		super.dispatchDraw(canvas);
		// The canvas is already shifted by the scroll, so x = 0 is the content's left edge.
		if (getScrollX() < 0) {
			shadow.setBounds(-shadowWidth, 0, 0, getHeight());
			shadow.draw(canvas);
		}
	}
}
