/*
 * A ListView that sets its selector to fm_listview_selector on each down that lands on a row, and
 * can be told to stop intercepting touches altogether. After setInterceptTouchEventFlag(true),
 * onInterceptTouchEvent returns false at once. Children then keep receiving the whole gesture, and
 * the list never takes it over to scroll.
 */
package com.zaltatro.fm.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.resource.fm.FmDrawableRes;

public class KGMineListView extends ListView {
	/**
	 * True disables interception; false, the default, keeps ListView's behaviour.
	 */
	private boolean interceptTouchDisabled;

	public KGMineListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (DebugFlags.enabled) {
			System.out.println(Hack.class);
		}
		this.interceptTouchDisabled = false;
	}

	public KGMineListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.interceptTouchDisabled = false;
	}

	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (this.interceptTouchDisabled) {
			return false;
		}
		int touchedPosition;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchedPosition = pointToPosition((int) event.getX(),
					(int) event.getY());
			// -1 means the down hit no row, so the selector stays unchanged.
			if (touchedPosition != -1) {
				if (touchedPosition == 0) {
					if (touchedPosition == getAdapter().getCount() - 1) {
						setSelector(FmDrawableRes.fm_listview_selector);
					} else {
						setSelector(FmDrawableRes.fm_listview_selector);
					}
				} else if (touchedPosition == getAdapter().getCount() - 1) {
					setSelector(FmDrawableRes.fm_listview_selector);
				} else {
					setSelector(FmDrawableRes.fm_listview_selector);
				}
			}
			break;
		}
		return super.onInterceptTouchEvent(event);
	}

	/**
	 * Passing true disables interception, and it stays disabled until false is passed.
	 */
	public void setInterceptTouchEventFlag(boolean flag) {
		this.interceptTouchDisabled = flag;
	}
}
