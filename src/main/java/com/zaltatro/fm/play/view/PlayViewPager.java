/*
 * Extends ViewPager with a switch that blocks all touch, a swappable page scroller, and touch
 * handling that hands control back to the parent on rightward drags. useSlowScroller and
 * useDefaultScroller put a PagerScroller into ViewPager's private scroller field by reflection,
 * using an accelerate or a quintic ease-out curve. smoothScroll records which one is in place.
 * After a slow scroll, the next touch that reaches onTouchEvent switches back to the default. Both
 * touch methods record the first pointer's x on down so that later moves can be compared against
 * it.
 */
package com.zaltatro.fm.play.view;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.fm.play.adapter.PagerScroller;

import java.lang.reflect.Field;

public class PlayViewPager extends ViewPager {

	private static final Interpolator quinticInterpolator = new Interpolator() {
		{
			if (DebugFlags.enabled) {
				System.out.println(Hack.class);
			}
		}

		@Override
		public float getInterpolation(float time) {
			// Ease-out curve f(t) = (t - 1)^5 + 1, which starts fast and ends slow: f(0) = 0, f(1)
			// = 1, and f(0.5) = 1 - 0.03125 = 0.96875.
			time -= 1.0f;
			return time * time * time * time * time + 1.0f;
		}
	};
	private PagerScroller scroller;
	private float lastX;
	private boolean smoothScroll = true;
	private boolean scrollEnabled = true;

	private Context context;

	protected int activePointerId = MotionEvent.INVALID_POINTER_ID;

	public PlayViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		disableFadingEdge();
	}

	public void setCanScroll(boolean scroll) {
		scrollEnabled = scroll;
	}

	public boolean isSmoothScroll() {
		return smoothScroll;
	}

	public void setSmoothScroller(boolean smoothScroll) {
		this.smoothScroll = smoothScroll;
	}

	private void disableFadingEdge() {
		setFadingEdgeLength(0);
	}

	public void useSlowScroller() {
		try {
			smoothScroll = false;
			// The new scroller is written into ViewPager's private mScroller field. Any reflection
			// failure is printed and leaves the existing scroller in place.
			Field field = ViewPager.class.getDeclaredField("mScroller");
			field.setAccessible(true);
			scroller = new PagerScroller(context, new AccelerateInterpolator());
			scroller.setScrollDuration(600);
			field.set(this, scroller);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void useDefaultScroller() {
		try {
			smoothScroll = true;
			Field field = ViewPager.class.getDeclaredField("mScroller");
			field.setAccessible(true);
			scroller = new PagerScroller(context, quinticInterpolator);
			field.set(this, scroller);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With scrolling off, the event is reported as consumed, so the pager neither pages nor
		// passes it on.
		if (!scrollEnabled)
			return true;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			activePointerId = MotionEventCompat.getPointerId(event, 0);
			break;
		case MotionEvent.ACTION_MOVE:
			int pointerIndex;
			float x;
			if (activePointerId != MotionEvent.INVALID_POINTER_ID) {
				pointerIndex = getPointerIndex(event, activePointerId);
				x = MotionEventCompat.getX(event, pointerIndex);
				// A positive difference means the finger is right of where it went down, and the
				// parent is then allowed to intercept again.
				if (x - lastX > 0) {
					getParent().requestDisallowInterceptTouchEvent(false);
				}
			}
			break;
		case MotionEvent.ACTION_UP:

		}

		// Once a slow scroller is in place, any touch restores the quintic one, so user swipes run
		// at normal speed.
		if (!smoothScroll) {
			useDefaultScroller();
		}

		return super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		int pointerIndex;
		float x;
		// Each event first asks the ancestors not to intercept; a rightward move then lifts that
		// request for the parent.
		requestDisallowInterceptTouchEvent(true);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			activePointerId = MotionEventCompat.getPointerId(event, 0);
			break;
		case MotionEvent.ACTION_MOVE:

			if (activePointerId != MotionEvent.INVALID_POINTER_ID) {
				pointerIndex = getPointerIndex(event, activePointerId);
				x = MotionEventCompat.getX(event, pointerIndex);
				if (x - lastX > 0) {
					getParent().requestDisallowInterceptTouchEvent(false);
				}
			}
			break;
		case MotionEvent.ACTION_UP:

		}

		return super.onInterceptTouchEvent(event);

	}

	private int getPointerIndex(MotionEvent event, int id) {
		int activePointerIndex = MotionEventCompat.findPointerIndex(event, id);
		// If the tracked pointer is not in this event, index 0 is used instead of -1, so getX
		// never receives an invalid index.
		if (activePointerIndex == -1)
			activePointerIndex = 0;
		return activePointerIndex;
	}

	public boolean dispatchTouchEvent(MotionEvent event) {
		// Stops events before they reach the children or the pager's own handlers whenever
		// scrolling is disabled.
		if (!scrollEnabled) {
			return true;
		}
		return super.dispatchTouchEvent(event);
	}

	protected void dispatchDraw(Canvas canvas) {

		super.dispatchDraw(canvas);
	}

}
