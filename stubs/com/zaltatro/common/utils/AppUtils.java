/* Stand-in for the host's app helper. */
package com.zaltatro.common.utils;

import android.content.Context;

public class AppUtils {

    public static String getCachePath(Context context) {
        return context.getCacheDir().getAbsolutePath();
    }
}
