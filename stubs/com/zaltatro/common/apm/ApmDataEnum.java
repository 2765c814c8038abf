/* Stand-in for the host's performance-record names. */
package com.zaltatro.common.apm;

public enum ApmDataEnum {
    FM_ALL_LOAD_RADIO,
    FM_COLLECT_LOAD
}
