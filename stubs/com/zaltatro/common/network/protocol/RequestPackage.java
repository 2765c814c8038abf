/* Stand-in for the host's HTTP request description: its own URL, or its config key's value plus path, plus query and headers. */
package com.zaltatro.common.network.protocol;

import com.zaltatro.common.config.ConfigKey;
import com.zaltatro.common.config.ConfigManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public abstract class RequestPackage {
    public abstract String getRequestType();

    public abstract HttpEntity getPostRequestEntity();

    public abstract String getRequestModuleName();

    public ConfigKey getConfigKey() {
        return null;
    }

    public String buildPath() {
        return "";
    }

    /** Without a URL of its own a request goes to its config key's value plus its path. */
    public String getUrl() {
        return ConfigManager.getInstance().getString(getConfigKey()) + buildPath();
    }

    /** Query string, "?" included. */
    public String getGetRequestParams() {
        return "";
    }

    public Header[] getHttpHeaders() {
        return null;
    }
}
