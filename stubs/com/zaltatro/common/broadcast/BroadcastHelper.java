/* Stand-in for the host app's in-app broadcast bus: plain context broadcasts kept to this package, so receivers also get system broadcasts such as TIME_TICK. */
package com.zaltatro.common.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.zaltatro.common.app.KGCommonApplication;

public class BroadcastHelper {

    public static void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        Context context = KGCommonApplication.getContext();
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /** Unregistering a receiver that is not registered does nothing. */
    public static void unregisterReceiver(BroadcastReceiver receiver) {
        if (receiver == null) {
            return;
        }
        try {
            KGCommonApplication.getContext().unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }
    }

    public static void sendBroadcast(Intent intent) {
        Context context = KGCommonApplication.getContext();
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
