/* Stand-in for the host app's common settings: the install's UUID, made once and kept in preferences. */
package com.zaltatro.common.settings;

import android.content.SharedPreferences;

import com.zaltatro.common.app.KGCommonApplication;

import java.util.UUID;

public class CommonSettings {
    private static final CommonSettings INSTANCE = new CommonSettings();

    public static CommonSettings getInstance() {
        return INSTANCE;
    }

    public synchronized String getUuid() {
        SharedPreferences prefs = KGCommonApplication.getContext()
                .getSharedPreferences("common_settings", 0);
        String uuid = prefs.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("uuid", uuid).commit();
        }
        return uuid;
    }
}
