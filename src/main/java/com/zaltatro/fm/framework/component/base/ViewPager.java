package com.zaltatro.fm.framework.component.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;

/**
 * A ViewPager whose swiping can be turned off: with setScanScroll(false) touches are left to the
 * pages and the parent, and pages change only through setCurrentItem.
 */
public class ViewPager extends android.support.v4.view.ViewPager {
    /**
     * true by default, so it swipes like the base class until turned off.
     */
    private boolean scanScroll = true;

    public ViewPager(Context context) {
        super(context);
        if (DebugFlags.enabled) {
            System.out.println(Hack.class);
        }
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (DebugFlags.enabled) {
            System.out.println(Hack.class);
        }
    }

    public void setScanScroll(boolean scanScroll) {
        this.scanScroll = scanScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When off, it never intercepts, so child views keep their touches.
        return scanScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // When off, touches are not consumed and go back to the parent; setCurrentItem still
        // changes pages.
        return scanScroll && super.onTouchEvent(ev);
    }
}
