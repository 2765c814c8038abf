/*
 * Inflates a footer layout into a full-width, wrap-height popup that closes on outside touches and
 * forwards events to a listener. A tap anywhere on the footer's root view goes through
 * onFooterClick to the listener. Calling dismiss while the popup is showing goes through
 * notifyDismissed to the listener's onDismiss. Callers construct the bar, then call
 * showAtLocation.
 */
package com.zaltatro.fm.mycenter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.zaltatro.res.R;

public class FooterBar {
    private PopupWindow popupWindow;
    final View footerView;
    /**
     * Static, so one listener is shared by every FooterBar; each setListener call replaces it for
     * all instances, and null turns off all callbacks.
     */
    private static FooterBar.FooterActionListener listener;
    private LayoutInflater inflater;

    public FooterBar(Context context) {
        if(context instanceof Activity) {
            this.inflater = ((Activity)context).getLayoutInflater();
        } else {
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        this.footerView = this.inflater.inflate(R.layout.fm_editmode_footer_bar, null);
        this.popupWindow = new PopupWindow(this.footerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.popupWindow.setOutsideTouchable(true);
        this.popupWindow.setAnimationStyle(R.style.MediaMenuAnimation);
        this.bindClicks();
    }

    public void showAtLocation(View parent, int gravity, int x, int y) {
        this.popupWindow.showAtLocation(parent, gravity, x, y);
    }

    /**
     * Nothing happens when the popup is not showing, so repeated calls notify the listener only
     * once.
     */
    public void dismiss() {
        if(this.popupWindow != null && this.popupWindow.isShowing()) {
            this.popupWindow.dismiss();
            this.notifyDismissed();
        }

    }

    public void bindClicks() {
        View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View v) {
                FooterBar.this.onFooterClick(v);
            }
        };
        // The handler is set only on the inflated root view, so a child that handles its own
        // clicks does not reach the listener.
        this.footerView.setOnClickListener(clickListener);
    }

    public static synchronized void setListener(FooterBar.FooterActionListener listener) {
        FooterBar.listener = listener;
    }

    private void onFooterClick(View v) {
        if(listener != null) {
            listener.onFooterClick(v);
        }

    }

    private void notifyDismissed() {
        if(listener != null) {
            listener.onDismiss();
        }

    }

    public interface FooterActionListener {
        void onDismiss();

        void onFooterClick(View view);
    }
}
