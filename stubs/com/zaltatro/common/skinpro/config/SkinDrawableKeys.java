/* Stand-in for the host skin's drawable keys. */
package com.zaltatro.common.skinpro.config;

public enum SkinDrawableKeys {
    PLAY_PAGE_BACKGROUND
}
