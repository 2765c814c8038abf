package com.zaltatro.fm.framework.component.base;

import android.app.Dialog;
import android.content.Context;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;

/**
 * Base of the module's own dialogs: a plain Dialog with the given theme.
 */
public class BaseDialog extends Dialog {
    public BaseDialog(Context context, int theme) {
        super(context, theme);
        // Prints only with DebugFlags.enabled and has no effect on the dialog itself.
        if (DebugFlags.enabled) {
            System.out.println(Hack.class);
        }
    }
}
