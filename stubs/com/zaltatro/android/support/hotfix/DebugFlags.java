/* Stand-in for the maker's hot-fix debug flag: one switch that the module reads before printing Hack.class. */
package com.zaltatro.android.support.hotfix;

public class DebugFlags {
    public static boolean enabled = false;
}
