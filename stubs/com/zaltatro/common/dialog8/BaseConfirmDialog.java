/* Stand-in for the host's confirm dialog: a title, the subclass's content view, and cancel/OK buttons reported to an OnDialogClickListener. */
package com.zaltatro.common.dialog8;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BaseConfirmDialog extends BaseDialog {

    private TextView title;
    private Button positive;
    private Button negative;
    private OnDialogClickListener listener;

    public BaseConfirmDialog(Context context) {
        super(context);
        LinearLayout buttons = new LinearLayout(context);
        negative = new Button(context);
        positive = new Button(context);
        setNegativeText(null);
        setPositiveText(null);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onNegativeClick(); else dismiss();
            }
        });
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onPositiveClick(); else dismiss();
            }
        });
        buttons.addView(negative, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(positive, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);
    }

    @Override
    protected View createTitleView() {
        title = new TextView(getContext());
        title.setGravity(Gravity.CENTER);
        title.setTextSize(18);
        title.setText("提示");
        return title;
    }

    @Override
    protected View[] createContentViews() {
        return new View[] { createContentView() };
    }

    protected View createContentView() {
        return new View(getContext());
    }

    public void setTitleVisible(boolean visible) {
        title.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Empty text keeps the button's default, "确定". */
    public void setPositiveText(String text) {
        positive.setText(TextUtils.isEmpty(text) ? "确定" : text);
    }

    /** Empty text keeps the button's default, "取消". */
    public void setNegativeText(String text) {
        negative.setText(TextUtils.isEmpty(text) ? "取消" : text);
    }

    public void setOnDialogClickListener(OnDialogClickListener listener) {
        this.listener = listener;
    }
}
