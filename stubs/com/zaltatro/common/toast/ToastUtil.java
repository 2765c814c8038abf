/* Stand-in for the host's toast helper (also utils.ToastUtil); the icon argument is not drawn. */
package com.zaltatro.common.toast;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    public static Toast makeText(Context context, int icon, int resId, int duration) {
        return Toast.makeText(context, resId, duration);
    }

    public static void show(Context context, int icon, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    public static void show(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
