/* Stand-in for the host's system-info helper: device id and the user's city. */
package com.zaltatro.common.utils;

import android.content.Context;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.zaltatro.common.app.KGCommonApplication;

public class SystemUtils {

    /** Host preference holding the city its location service last found. */
    public static final String PREF_CITY = "location_city";

    /** The device id (ANDROID_ID; apps may no longer read the IMEI), "" when there is none. */
    public static String getImei() {
        Context context = KGCommonApplication.getContext();
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** The city the host last located the user in, "" when unknown. */
    public static String getCityName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext())
                .getString(PREF_CITY, "");
    }
}
