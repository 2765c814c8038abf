/* Stand-in for the host's config service: values from the module's settings file assets/fm-config.properties. */
package com.zaltatro.common.config;

import com.zaltatro.common.app.KGCommonApplication;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class ConfigManager {
    private static final ConfigManager instance = new ConfigManager();
    private final Properties props = new Properties();

    public static ConfigManager getInstance() {
        return instance;
    }

    /**
     * The entry's value with "${base}" replaced by the FM server's base URL: the system property
     * fm.server when set (tests set it to their in-process server), else the file's "base".
     */
    public synchronized String getString(ConfigKey key) {
        if (props.isEmpty()) {
            try (InputStream in = KGCommonApplication.getContext().getAssets().open("fm-config.properties")) {
                props.load(new InputStreamReader(in, "UTF-8"));
            } catch (Exception e) {
                return null;
            }
        }
        String value = key == null ? null : props.getProperty(key.key);
        return value == null ? null : value.replace("${base}", System.getProperty("fm.server", props.getProperty("base", "")));
    }

    /** A comma-separated entry as an array (empty when the entry is missing). */
    public String[] getStringArray(ConfigKey key) {
        String value = getString(key);
        return value == null ? new String[0] : value.split("\\s*,\\s*");
    }
}
