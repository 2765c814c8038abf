/*
 * A ListView that, on each down landing on a row, sets its selector to fm_listview_selector before
 * handing the event to ListView's own interception.
 */
package com.zaltatro.fm.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.resource.fm.FmDrawableRes;

public class KGListView extends ListView {
	public KGListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (DebugFlags.enabled) {
			System.out.println(Hack.class);
		}
	}

	public KGListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean onInterceptTouchEvent(MotionEvent event) {
		int touchedPosition;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// pointToPosition returns -1 when the down hits no row, such as empty space below the
			// last item; the selector is then left as it is.
			touchedPosition = pointToPosition((int) event.getX(),
					(int) event.getY());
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
		// The result is ListView's own, so scroll interception works as usual.
		return super.onInterceptTouchEvent(event);
	}
}
