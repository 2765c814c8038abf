/* Stand-in for the host app's device-info helper used by the FM module's reports. */
package com.zaltatro.common.module.fm;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.zaltatro.common.utils.NetworkUtils;

public class FmDeviceInfo {

    /** NetworkUtils.TYPE_NONE, TYPE_MOBILE or TYPE_WIFI. */
    public static int getNetType(Context context) {
        return NetworkUtils.getNetworkType(context);
    }

    /** The distribution channel named by the manifest meta-data "channel"; "" when unset. */
    public static String getChannelId(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Object channel = info.metaData == null ? null : info.metaData.get("channel");
            return channel == null ? "" : String.valueOf(channel);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getModel(Context context) {
        return Build.MODEL;
    }

    /** "width*height" in pixels. */
    public static String getResolution(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels + "*" + dm.heightPixels;
    }

    public static String getApiVersion(Context context) {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /** The app's version name; "" when the package declares none. */
    public static String getAppVersion(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
