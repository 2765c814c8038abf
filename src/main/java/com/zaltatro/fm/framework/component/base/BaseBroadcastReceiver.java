/*
 * Abstract receiver base that adds only a debug-flag check in its constructor; subclasses supply
 * onReceive.
 */
package com.zaltatro.fm.framework.component.base;

import android.content.BroadcastReceiver;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;

public abstract class BaseBroadcastReceiver extends BroadcastReceiver {
    public BaseBroadcastReceiver() {
        if (DebugFlags.enabled) {
            System.out.println(Hack.class);
        }
    }
}
