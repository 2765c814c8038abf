package com.zaltatro.fm.framework.component.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;

/**
 * Every call reopens the named preferences file with mode 0, which is Context.MODE_PRIVATE.
 */
public abstract class SharedPrefsStore {
    private Context context;
    private String fileName;
    private int mode;

    public SharedPrefsStore(Context context, String fileName) {
        if (DebugFlags.enabled) {
            System.out.println(Hack.class);
        }
        this.context = context;
        this.fileName = fileName;
        this.mode = 0;
    }

    private SharedPreferences getPrefs() {
        return this.context.getSharedPreferences(this.fileName, this.mode);
    }

    public String getString2(String key, String defaultValue) {
        return getPrefs().getString(key, defaultValue);
    }

    public int getInt2(String key, int defaultValue) {
        return getPrefs().getInt(key, defaultValue);
    }

    public boolean getBoolean2(String key, boolean defaultValue) {
        return getPrefs().getBoolean(key, defaultValue);
    }

    public float getFloat2(String key, float defaultValue) {
        return getPrefs().getFloat(key, defaultValue);
    }

    /**
     * Writes use commit(), which blocks until the value is saved and returns whether it succeeded;
     * avoid calling these on the UI thread.
     */
    public boolean putString2(String key, String value) {
        return getPrefs().edit().putString(key, value).commit();
    }

    public boolean putInt2(String key, int value) {
        return getPrefs().edit().putInt(key, value).commit();
    }

    public boolean putLong2(String key, long value) {
        return getPrefs().edit().putLong(key, value).commit();
    }

    public boolean putBoolean2(String key, boolean value) {
        return getPrefs().edit().putBoolean(key, value).commit();
    }
}
