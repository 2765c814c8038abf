/* Stand-in for the host's view helper: title-bar insets, screen sizes, and the tips and gates the host shows (offline, no network, login, traffic). */
package com.zaltatro.common.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.Toast;

import com.zaltatro.common.toast.ToastUtil;

public class ViewUtils {

    /** Host setting: ask before playing over mobile data. */
    public static final String PREF_TRAFFIC_PROTECT = "traffic_protect";
    /** Set once the user chose to go on over mobile data, for the rest of the run. */
    private static boolean trafficConfirmed;

    private static int dimen(Context context, String name) {
        Resources res = context.getResources();
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    public static int getStatusBarHeight(Context context) {
        return dimen(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Activity activity) {
        return dimen(activity, "navigation_bar_height");
    }

    /** {width, height} of the screen in pixels. */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[] { dm.widthPixels, dm.heightPixels };
    }

    /** The status-bar height when the activity draws under a translucent status bar, else 0. */
    private static int statusInset(Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return 0;
        }
        int flags = activity.getWindow().getAttributes().flags;
        return (flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0
                ? getStatusBarHeight(activity) : 0;
    }

    public static void adjustTitleBar(View titleBar, Activity activity) {
        if (titleBar != null) {
            adjustTitleBar(titleBar, activity, titleBar.getParent());
        }
    }

    /** Moves the title bar's content below a translucent status bar, growing the bar to match. */
    public static void adjustTitleBar(View titleBar, Activity activity, ViewParent parent) {
        int inset = statusInset(activity);
        if (titleBar == null || inset == 0) {
            return;
        }
        titleBar.setPadding(titleBar.getPaddingLeft(), titleBar.getPaddingTop() + inset,
                titleBar.getPaddingRight(), titleBar.getPaddingBottom());
        ViewGroup.LayoutParams lp = titleBar.getLayoutParams();
        if (lp != null && lp.height > 0) {
            lp.height += inset;
            titleBar.setLayoutParams(lp);
        }
    }

    /** Gives the title bar the height and padding asked for, plus the status-bar inset. */
    public static void adjustTitleBar(View titleBar, Activity activity, int height, int left, int top,
            int right, int bottom) {
        if (titleBar == null) {
            return;
        }
        int inset = statusInset(activity);
        titleBar.setPadding(left, top + inset, right, bottom);
        ViewGroup.LayoutParams lp = titleBar.getLayoutParams();
        if (lp != null) {
            lp.height = height + inset;
            titleBar.setLayoutParams(lp);
        }
    }

    public static String getOsVersion(Context context) {
        return Build.VERSION.RELEASE;
    }

    /** The platform the host reports in statistics. */
    public static String getPlatformId(Context context) {
        return "android";
    }

    public static void showOfflineTip(Context context) {
        ToastUtil.show(context, 0, "当前为离线模式，请切换到在线模式后再试", Toast.LENGTH_SHORT);
    }

    public static void showNoNetworkToast(Context context) {
        ToastUtil.show(context, 0, "网络不可用，请检查网络设置", Toast.LENGTH_SHORT);
    }

    public static void showLoginTip(Context context) {
        ToastUtil.show(context, 0, "请先登录", Toast.LENGTH_SHORT);
    }

    /** Shown when the host's services are not ready yet. */
    public static void handleNotReady(Context context) {
        ToastUtil.show(context, 0, "正在初始化，请稍候", Toast.LENGTH_SHORT);
    }

    /** True on mobile data when the host setting asks first and the user has not agreed yet. */
    public static boolean isPlaybackBlocked(Context context) {
        return !trafficConfirmed
                && NetworkUtils.getNetworkType(context) == NetworkUtils.TYPE_MOBILE
                && PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                        .getBoolean(PREF_TRAFFIC_PROTECT, false);
    }

    public static void showPlaybackBlockedTip(Context context, String okText) {
        showPlaybackBlockedTip(context, okText, null);
    }

    /** Asks to go on over mobile data; agreeing lifts the block and runs onOk. */
    public static void showPlaybackBlockedTip(Context context, String okText, final View.OnClickListener onOk) {
        try {
            new AlertDialog.Builder(context)
                    .setMessage("当前为非WiFi网络，继续播放将消耗手机流量")
                    .setNegativeButton("取消", null)
                    .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            trafficConfirmed = true;
                            if (onOk != null) {
                                onOk.onClick(((AlertDialog) dialog).getButton(which));
                            }
                        }
                    }).show();
        } catch (RuntimeException e) { // no window for a dialog on a non-activity context
            ToastUtil.show(context, 0, "当前为非WiFi网络，请在设置中允许使用流量播放", Toast.LENGTH_SHORT);
        }
    }
}
