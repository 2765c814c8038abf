/* Stand-in for the host's bottom popup dialog, with onShow/onDismiss hooks for subclasses. */
package com.zaltatro.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

public class PopupDialog extends Dialog {

    public PopupDialog(Context context) {
        super(context);
    }

    /** Shows the dialog across the bottom of the screen. */
    public void showFromBottom() {
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        show();
    }

    public void dismissToBottom() {
        dismiss();
    }

    @Override
    public void show() {
        super.show();
        onShow();
    }

    @Override
    public void dismiss() {
        boolean wasShowing = isShowing();
        super.dismiss();
        if (wasShowing) {
            onDismiss();
        }
    }

    protected void onShow() {
    }

    protected void onDismiss() {
    }
}
