/*
 * Abstract PopupWindow base. The no-argument constructor only runs the debug-flag check, while the
 * Context constructors pass straight to the matching PopupWindow constructors and skip that check.
 */
package com.zaltatro.fm.framework.component.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.PopupWindow;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;

public abstract class BasePopupWindow extends PopupWindow {
    public BasePopupWindow() {
        if (DebugFlags.enabled) {
            System.out.println(Hack.class);
        }
    }

    public BasePopupWindow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BasePopupWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BasePopupWindow(Context context) {
        super(context);
    }
}
