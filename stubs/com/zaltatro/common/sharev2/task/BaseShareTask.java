/* Stand-in for the host's share task: share() prepares it and shows a panel whose items call the subclass's onXxxClick. */
package com.zaltatro.common.sharev2.task;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltatro.common.share.ui.ShareItem;

import java.util.HashMap;

public class BaseShareTask {

    protected HashMap<String, Object> extras;
    protected Activity activity;
    private Context context;
    private Dialog panel;

    public void share(Context context) {
        this.context = context;
        Context c = context;
        while (!(c instanceof Activity) && c instanceof ContextWrapper) {
            c = ((ContextWrapper) c).getBaseContext(); // a dialog's themed context wraps its activity
        }
        if (c instanceof Activity) {
            activity = (Activity) c;
        }
        onPrepare();
        if (activity != null) {
            showPanel();
        }
    }

    private void showPanel() {
        panel = new Dialog(activity);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        String[] titles = { "新浪微博", "微信好友", "微信朋友圈", "QQ好友", "QQ空间", "更多" };
        for (int i = 0; i < titles.length; i++) {
            final int which = i;
            final TextView item = new TextView(activity);
            item.setText(titles[i]);
            item.setPadding(40, 30, 40, 30);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    click(which, new ShareItem(item.getText().toString()));
                }
            });
            list.addView(item);
        }
        panel.setContentView(list);
        panel.show();
    }

    /** Item 0 Weibo, 1 WeChat, 2 WeChat timeline, 3 QQ, 4 QZone, 5 other. */
    private boolean click(int which, ShareItem item) {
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

    public void dismiss() {
        if (panel != null) {
            panel.dismiss();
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
