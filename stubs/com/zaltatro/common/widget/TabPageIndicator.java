/* Stand-in for the host's tab strip: one text tab per title, the current one in the skin's selected colour. */
package com.zaltatro.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltatro.common.skinpro.entity.SkinColorType;
import com.zaltatro.common.skinpro.manager.SkinResourceManager;

import java.util.List;

public class TabPageIndicator extends LinearLayout {

    public interface OnTabSelectedListener {
        void onTabSelected(int index);
    }

    private OnTabSelectedListener listener;
    private int current;

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /** One tab per string resource id, the first one current. */
    public void setTabArrays(List<Integer> titleResIds) {
        removeAllViews();
        for (int i = 0; i < titleResIds.size(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(titleResIds.get(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(16);
            final int index = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentItem(index);
                    if (listener != null) {
                        listener.onTabSelected(index);
                    }
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        setCurrentItem(0);
    }

    public void setOnTabSelectedListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    /** Marks the tab current; it does not call the listener. */
    public void setCurrentItem(int index) {
        current = index;
        SkinResourceManager skin = SkinResourceManager.getInstance();
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            tab.setSelected(i == index);
            tab.setTextColor(skin.getColor(i == index ? SkinColorType.SELECTED_TEXT : SkinColorType.NORMAL_TEXT));
        }
    }

    public void onSkinChanged(Context context) {
        setCurrentItem(current);
    }
}
