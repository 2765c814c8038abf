/*
 * Typed key-value access over one Android preferences file chosen by name at construction. Getters
 * return the given default when the key is absent. Each put writes a single key and commits it at
 * once.
 */
package com.zaltatro.fm.framework.component.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;

/**
 * Every call reopens the named preferences file with mode Context.MODE_PRIVATE.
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
        this.mode = Context.MODE_PRIVATE;
    }

    private SharedPreferences getPrefs() {
        // Android keeps one SharedPreferences instance per file name in a process, so reopening on
        // every call does not reread the file each time.
        return this.context.getSharedPreferences(this.fileName, this.mode);
    }

    public String getString(String key, String defaultValue) {
        // A key stored under a different type makes the getter throw ClassCastException.
        return getPrefs().getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return getPrefs().getInt(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return getPrefs().getBoolean(key, defaultValue);
    }

    public float getFloat(String key, float defaultValue) {
        return getPrefs().getFloat(key, defaultValue);
    }

    public boolean putString(String key, String value) {
        // commit writes synchronously and returns whether it succeeded; two puts are two separate
        // commits, not one atomic change.
        return getPrefs().edit().putString(key, value).commit();
    }

    public boolean putInt(String key, int value) {
        return getPrefs().edit().putInt(key, value).commit();
    }

    public boolean putLong(String key, long value) {
        return getPrefs().edit().putLong(key, value).commit();
    }

    public boolean putBoolean(String key, boolean value) {
        return getPrefs().edit().putBoolean(key, value).commit();
    }
}
