package com.zaltatro.fm.play.adapter;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;

/**
 * Pager scroller whose page changes take a fixed time once setScrollDuration is given; without
 * it the pager's own durations are kept.
 */
public class PagerScroller extends Scroller {
	/**
	 * Zero means no override, so the pager's own durations are used.
	 */
	private int scrollDuration = 0;

	public PagerScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
		if (DebugFlags.enabled) {
			System.out.println(Hack.class);
		}
	}

	public void setScrollDuration(int duration) {
		this.scrollDuration = duration;
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		// Any positive scrollDuration replaces every requested duration, including short ones;
		// zero or negative passes the requested duration through.
		super.startScroll(startX, startY, dx, dy, scrollDuration > 0 ? scrollDuration : duration);
	}
}
