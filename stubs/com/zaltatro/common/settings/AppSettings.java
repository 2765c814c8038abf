/* Stand-in for the host app's settings: whether performance (APM) records are switched off. */
package com.zaltatro.common.settings;

public class AppSettings {
    private static final AppSettings INSTANCE = new AppSettings();
    private volatile boolean statisticsDisabled;

    public static AppSettings getInstance() {
        return INSTANCE;
    }

    public boolean isStatisticsDisabled() {
        return statisticsDisabled;
    }

    public void setStatisticsDisabled(boolean disabled) {
        statisticsDisabled = disabled;
    }
}
