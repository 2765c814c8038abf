/* Stand-in for the host's CSCC switch (also CsccSwitch.getSendMode): how a statistics request is sent. */
package com.zaltatro.common.statistics.cscc;

import com.zaltatro.common.config.ConfigKey;

public class CsccHelper {

    /** 0 over HTTP only, 1 over CSCC only, 2 over both; this host has no CSCC platform, so HTTP. */
    public static int sendType = 0;

    public static int getSendType(ConfigKey key) {
        return sendType;
    }
}
