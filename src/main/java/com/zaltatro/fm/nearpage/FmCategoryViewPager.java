/*
 * A pager that keeps each gesture away from its parents. On down and move, in both interception
 * and its own touch handling, it asks the parent not to intercept. It records the down point for
 * the tap test in onTouchEvent and the latest point in movePoint, while super still does the
 * paging. OnSingleTouchListener declares no methods, so setting one only switches on the consuming
 * of taps.
 */
package com.zaltatro.fm.nearpage;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.fm.framework.component.base.ViewPager;

public class FmCategoryViewPager extends ViewPager {
    PointF downPoint = new PointF();
    PointF movePoint = new PointF();
    OnSingleTouchListener touchListener;
    int lastAction = -1;
    
    public FmCategoryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (DebugFlags.enabled) {
            System.out.println(Hack.class);
        }
    }
    
    boolean touchIntercepted = false;
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downPoint.x = ev.getX();
                downPoint.y = ev.getY();
                // ViewGroup clears the disallow flag at the start of each gesture, so it must be
                // requested again on every down and kept through the moves.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
        }
        // These fields are updated for every event passed through interception, whatever its
        // action.
        lastAction = ev.getAction();
        touchIntercepted = false;
        return super.onInterceptTouchEvent(ev);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        movePoint.x = ev.getX();
        movePoint.y = ev.getY();
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downPoint.x = ev.getX();
            downPoint.y = ev.getY();
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // When a listener is set, a release within 50 px of the down point on both axes counts as
        // a tap and is consumed; it still reaches the pager's own handling, which ends a drag.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            float dx = Math.abs(downPoint.x - ev.getX());
            float dy = Math.abs(downPoint.y - ev.getY());
            if(touchListener != null && dx < 50 && dy < 50) {
                super.onTouchEvent(ev);
                return true;     
            }
        }
        return super.onTouchEvent(ev);
    }
    
    public interface OnSingleTouchListener { }

    public void setOnSingleTouchListener(OnSingleTouchListener listener) {
        touchListener = listener;
    }
}
