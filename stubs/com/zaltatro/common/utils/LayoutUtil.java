/* Stand-in for the host's layout helper (also called PaddingUtil). */
package com.zaltatro.common.utils;

public class LayoutUtil {

    /** Space pages leave at the bottom for the host's playing bar; this stand-in host shows none. */
    public static int getBottomPadding() {
        return 0;
    }
}
