package com.zaltatro.fm.cache;

import android.content.Context;

/**
 * Facts about the installed app.
 */
public class AppInfo {
    /**
     * The version name from the package manager, or "" when it cannot be read.
     */
    public static String getAppVersion(Context context) {
        // Every exception, not only a missing package, yields "", and a null versionName does too,
        // so callers never get null.
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }
}
