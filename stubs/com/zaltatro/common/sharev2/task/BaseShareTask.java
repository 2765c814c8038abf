/* Stand-in for the host's share task: share() prepares it and opens the share panel, an activity of its own whose items call the subclass's onXxxClick. */
package com.zaltatro.common.sharev2.task;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.zaltatro.common.share.ui.ShareItem;

import java.util.HashMap;

public class BaseShareTask {
    /** The task whose panel is opening; the panel takes it up. */
    static BaseShareTask opening;

    protected HashMap<String, Object> extras;
    /** The share panel, once it is open. */
    protected Activity activity;
    private Context context;

    public void share(Context context) {
        this.context = context;
        Context c = context;
        while (!(c instanceof Activity) && c instanceof ContextWrapper) {
            c = ((ContextWrapper) c).getBaseContext(); // a dialog's themed context wraps its activity
        }
        onPrepare();
        if (c instanceof Activity) {
            opening = this;
            c.startActivity(new Intent(c, SharePanelActivity.class));
        }
    }

    /** Item 0 Weibo, 1 WeChat, 2 WeChat timeline, 3 QQ, 4 QZone, 5 other. */
    boolean click(int which, ShareItem item) {
        switch (which) {
        case 0: return onWeiboClick(item);
        case 1: return onWeChatClick(item);
        case 2: return onWeChatTimelineClick(item);
        case 3: return onQQClick(item);
        case 4: return onQZoneClick(item);
        default: return onOtherClick(item);
        }
    }

    protected void onPrepare() {
    }

    /** The extra under key when it is of the type asked for, else null. */
    public Object getExtra(String key, Class<?> type) {
        Object value = extras == null ? null : extras.get(key);
        return type.isInstance(value) ? value : null;
    }

    public Context getContext() {
        return context;
    }

    /** Closes the share panel. */
    public void dismiss() {
        if (activity != null) {
            activity.finish();
        }
    }

    public boolean onWeiboClick(ShareItem item) {
        return true;
    }

    public boolean onWeChatClick(ShareItem item) {
        return true;
    }

    public boolean onWeChatTimelineClick(ShareItem item) {
        return true;
    }

    public boolean onQQClick(ShareItem item) {
        return true;
    }

    public boolean onQZoneClick(ShareItem item) {
        return true;
    }

    public boolean onOtherClick(ShareItem item) {
        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
