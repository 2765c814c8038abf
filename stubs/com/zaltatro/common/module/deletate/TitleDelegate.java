/* Stand-in for the host app's title-bar delegate of a page: back button, title text and menu button (the page's own bar, or the shared fm_title_bar put above the page). */
package com.zaltatro.common.module.deletate;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltatro.common.base.AbsFrameworkFragment;
import com.zaltatro.common.module.deletate.title.OnTitleClickListener;
import com.zaltatro.res.R;

public class TitleDelegate implements View.OnClickListener {
    private final AbsFrameworkFragment page;
    private View backButton;
    private TextView titleView;
    private View menuButton;
    /** Holds the bar and the page's view when the page's layout has no bar of its own. */
    private LinearLayout wrapper;
    private boolean backVisible = true;
    private boolean menuVisible = true;
    private String title;
    private OnTitleClickListener listener;

    TitleDelegate(AbsFrameworkFragment page) {
        this.page = page;
    }

    /** Finds the bar in the page's view, or puts the shared one above it. */
    void attach(View root) {
        if (root == null) {
            return;
        }
        if (root.findViewById(R.id.fm_common_title_txt) == null && root.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) root.getParent();
            int at = parent.indexOfChild(root);
            ViewGroup.LayoutParams params = root.getLayoutParams();
            parent.removeView(root);
            wrapper = new LinearLayout(root.getContext());
            wrapper.setOrientation(LinearLayout.VERTICAL);
            LayoutInflater.from(root.getContext()).inflate(R.layout.fm_title_bar, wrapper, true);
            wrapper.addView(root, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            parent.addView(wrapper, at, params);
            root = wrapper;
        }
        backButton = root.findViewById(R.id.fm_common_title_back_image);
        titleView = (TextView) root.findViewById(R.id.fm_common_title_txt);
        menuButton = root.findViewById(R.id.fm_common_title_menu);
        for (View v : new View[] { backButton, titleView, menuButton }) {
            if (v != null) {
                v.setOnClickListener(this);
            }
        }
        apply();
    }

    /** Takes the shared bar out again when the page's view goes. */
    void detach(View root) {
        if (wrapper != null) {
            if (wrapper.getParent() instanceof ViewGroup) {
                ((ViewGroup) wrapper.getParent()).removeView(wrapper);
            }
            wrapper.removeView(root);
            wrapper = null;
        }
    }

    void setShown(boolean shown) {
        if (wrapper != null) {
            wrapper.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
    }

    private void apply() {
        if (titleView != null && title != null) {
            titleView.setText(title);
        }
        if (backButton != null) {
            backButton.setVisibility(backVisible ? View.VISIBLE : View.INVISIBLE);
        }
        if (menuButton != null) {
            menuButton.setVisibility(menuVisible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setTitle(String title) {
        this.title = title;
        apply();
    }

    public void setBackButtonVisible(boolean visible) {
        backVisible = visible;
        apply();
    }

    public void setMenuVisible(boolean visible) {
        menuVisible = visible;
        apply();
    }

    public void setOnTitleClickListener(OnTitleClickListener listener) {
        this.listener = listener;
    }

    /** Back and menu go to the page's own click handler when it has one, else back finishes and menu opens the menu. */
    @Override
    public void onClick(View v) {
        if (v == titleView) {
            if (listener != null) {
                listener.onTitleClick(v);
            }
        } else if (page instanceof View.OnClickListener) {
            ((View.OnClickListener) page).onClick(v);
        } else if (v == backButton) {
            page.finish();
        } else if (v == menuButton) {
            page.showMenu(true);
        }
    }
}
