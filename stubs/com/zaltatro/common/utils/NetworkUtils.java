/* Stand-in for the host's network-state helper (also NetworkUtil, network.state.NetworkUtils, network.util.NetworkUtils), read from the real ConnectivityManager. */
package com.zaltatro.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.zaltatro.common.app.KGCommonApplication;

public class NetworkUtils {

    public static final int TYPE_NONE = 0;
    public static final int TYPE_MOBILE = 1;
    public static final int TYPE_WIFI = 2;

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info : null;
    }

    public static boolean isNetworkAvailable(Context context) {
        return activeNetwork(context) != null;
    }

    /** Whether the device has a connection, for callers that hold no context. */
    public static boolean isNetworkAvailable() {
        return isNetworkAvailable(KGCommonApplication.getContext());
    }

    /** TYPE_NONE, TYPE_MOBILE or TYPE_WIFI (Wi-Fi and Ethernet). */
    public static int getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null) {
            return TYPE_NONE;
        }
        int type = info.getType();
        return type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET
                ? TYPE_WIFI : TYPE_MOBILE;
    }

    /** "wifi", "mobile" or "none". */
    public static String getNetworkName(Context context) {
        int type = getNetworkType(context);
        return type == TYPE_WIFI ? "wifi" : type == TYPE_MOBILE ? "mobile" : "none";
    }

    public static boolean isWifi(Context context) {
        return getNetworkType(context) == TYPE_WIFI;
    }

    /** Whether the SIM belongs to China Unicom (operator codes 46001, 46006, 46009). */
    public static boolean isUnicomNetwork(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String op = tm == null ? null : tm.getSimOperator();
        return "46001".equals(op) || "46006".equals(op) || "46009".equals(op);
    }

    /** Shows the no-network tip; source says which screen asked (1010: the FM module). */
    public static void showNetworkTip(int source) {
        ViewUtils.showNoNetworkToast(KGCommonApplication.getContext());
    }
}
