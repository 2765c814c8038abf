package com.zaltatro.fm.utils;

import android.content.Context;

import com.zaltatro.common.config.ConfigManager;
import com.zaltatro.fm.app.FmConfigKeys;

/**
 * The key the FM server knows this app by, sent as X-API-Key.
 */
public class ApiKeyUtil {
    /**
     * The configured key; "" when the settings file has none.
     */
    public static String getApiKey(Context context) {
        String key = ConfigManager.getInstance().getString(FmConfigKeys.API_KEY);
        // Never returns null; a missing key comes back as the empty string.
        return key == null ? "" : key;
    }
}
