/* Stand-in for the host's config key: names one entry of the module's settings file (assets/fm-config.properties). */
package com.zaltatro.common.config;

public class ConfigKey {
    public final String key;

    public ConfigKey(String key) {
        this.key = key;
    }
}
