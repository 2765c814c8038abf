/* Stand-in for the host's share panel: an activity of its own (declared in the manifest) listing the targets; a tap calls the opening task's onXxxClick, and results from the share apps go back to the task. */
package com.zaltatro.common.sharev2.task;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltatro.common.share.ui.ShareItem;

public class SharePanelActivity extends Activity {
    private BaseShareTask task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        task = BaseShareTask.opening;
        if (task == null) {
            finish();
            return;
        }
        task.activity = this;
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        String[] titles = { "新浪微博", "微信好友", "微信朋友圈", "QQ好友", "QQ空间", "更多" };
        for (int i = 0; i < titles.length; i++) {
            final int which = i;
            final TextView item = new TextView(this);
            item.setText(titles[i]);
            item.setPadding(40, 30, 40, 30);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    task.click(which, new ShareItem(item.getText().toString()));
                }
            });
            list.addView(item);
        }
        setContentView(list);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        task.onActivityResult(requestCode, resultCode, data);
    }
}
