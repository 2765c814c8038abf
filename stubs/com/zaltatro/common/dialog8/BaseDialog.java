/* Stand-in for the host's template dialog: a title view over content views, both made by the subclass's hooks while the constructor runs. */
package com.zaltatro.common.dialog8;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

public class BaseDialog extends Dialog {

    protected final LinearLayout root;

    public BaseDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);
        View title = createTitleView();
        if (title != null) {
            root.addView(title);
        }
        View[] contents = createContentViews();
        if (contents != null) {
            for (View content : contents) {
                root.addView(content);
            }
        }
        setContentView(root);
    }

    protected View createTitleView() {
        return null;
    }

    protected View[] createContentViews() {
        return null;
    }
}
