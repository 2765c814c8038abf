/* Stand-in for the host's service-binding helper. */
package com.zaltatro.common.utils;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public class BindUtil {

    public static boolean bindService(Context context, Intent intent, ServiceConnection conn, int flags) {
        return context.bindService(intent, conn, flags);
    }
}
