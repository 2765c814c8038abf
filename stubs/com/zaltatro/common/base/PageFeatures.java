/* Stand-in for the host app's page feature flags: whether a page shows the host's menu and playing bar. */
package com.zaltatro.common.base;

public interface PageFeatures {
    boolean hasMenu();

    boolean hasPlayingBar();
}
