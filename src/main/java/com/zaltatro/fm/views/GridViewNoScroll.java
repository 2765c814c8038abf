/*
 * A GridView that always measures its height against a very large AT_MOST limit. It therefore asks
 * for the height of all its rows instead of scrolling within a smaller height.
 */
package com.zaltatro.fm.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;

public class GridViewNoScroll extends GridView {
	public GridViewNoScroll(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (DebugFlags.enabled) {
			System.out.println(Hack.class);
		}
	}

	public GridViewNoScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Measure with an effectively unbounded height so all rows are shown.
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// MeasureSpec keeps the mode in the top two bits, so the size is shifted right by two to
		// fit in the bits that remain.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
				Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}

}
