/* Stand-in for the host's string helper. */
package com.zaltatro.common.utils;

import java.io.File;

import com.zaltatro.common.app.KGCommonApplication;

public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** The machine id reported with statistics: the MD5 of the device id. */
    public static String toMid(String deviceId) {
        return new MD5Util().getMd5(deviceId == null ? "" : deviceId);
    }

    /** A search keyword trimmed, with each run of white space made one space. */
    public static String normalize(String s) {
        return s == null ? "" : s.trim().replaceAll("\\s+", " ");
    }

    /** The file a picture to share is written to, in the app's cache directory. */
    public static String getTempImagePath() {
        return new File(KGCommonApplication.getContext().getCacheDir(), "share_temp.jpg").getAbsolutePath();
    }
}
