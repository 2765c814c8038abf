/* Stand-in for the host app's app-wide key/value store (values live as long as the process). */
package com.zaltatro.common.module.fm;

import java.util.concurrent.ConcurrentHashMap;

public class BaseApplication {
    private static final BaseApplication INSTANCE = new BaseApplication();
    private final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<String, Object>();

    public static BaseApplication getInstance() {
        return INSTANCE;
    }

    public void putValue(String key, Object value) {
        values.put(key, value);
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }
}
