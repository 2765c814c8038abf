/*
 * Activity base that removes the title bar, records the resumed activity in the static
 * currentActivity, and gives subclasses a Handler whose messages reach dispatchMessage. On destroy
 * it dismisses its dialog and the shared static popupWindow.
 */
package com.zaltatro.fm.framework.component.base;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.PopupWindow;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.common.base.AbsFrameworkActivity;
import com.zaltatro.common.utils.LogUtil;

public abstract class BaseFragmentActivity extends AbsFrameworkActivity {
    public static Activity currentActivity = null;
    public static PopupWindow popupWindow;
    private Dialog dialog;
    protected Handler handler;

    public BaseFragmentActivity() {
        if (DebugFlags.enabled) {
            System.out.println(Hack.class);
        }
        // Built in the constructor, so it binds to the looper of the thread that creates the
        // activity; messages are forwarded with no check that the activity is still alive.
        this.handler = new Handler() {
            {
                if (DebugFlags.enabled) {
                    System.out.println(Hack.class);
                }
            }

            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                BaseFragmentActivity.this.dispatchMessage(msg);
            }
        };
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // It must be requested before any content view is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LogUtil.debug("life", "onCreate" + getClass().getName());
    }

    protected void dispatchMessage(Message msg) {
    }

    protected void onResume() {
        super.onResume();
        // Set on resume and cleared on pause, so it is null whenever the last of these calls was a
        // pause.
        currentActivity = this;
    }

    protected void onPause() {
        super.onPause();
        currentActivity = null;
    }

    protected void onDestroy() {
        super.onDestroy();
        LogUtil.debug("life", "onDestroy" + getClass().getName());
        if (this.dialog != null) {
            this.dialog.dismiss();
            this.dialog = null;
        }
        // popupWindow is static, so one activity's destroy can close a popup shown by another; the
        // popup is left open while it is shown above its anchor.
        if (popupWindow != null && !popupWindow.isAboveAnchor()) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }
}
