/*
 * Abstract base that stores a Context, given once in the constructor, for subclasses to use
 * through the protected field.
 */
package com.zaltatro.fm.framework.component.database;

import android.content.Context;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;

public abstract class ContextComponent<T> {
    protected Context context;

    public ContextComponent(Context context) {
        if (DebugFlags.enabled) {
            System.out.println(Hack.class);
        }
        this.context = context;
    }
}
