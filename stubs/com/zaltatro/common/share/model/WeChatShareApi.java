/* Stand-in for the WeChat share SDK: keeps each share and answers as a device with a recent WeChat (installed=false: not installed). */
package com.zaltatro.common.share.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WeChatShareApi {

    public static boolean installed = true;
    /** The API level of the WeChat installed; timeline sharing needs 0x21020001 or later. */
    public static int supportApiVersion = 0x27000D00;
    /** Every share: {"timeline" or "session", url, title, content, thumbnail byte count}. */
    public static final List<String[]> SHARED = Collections.synchronizedList(new ArrayList<String[]>());

    public boolean isInstalled() {
        return installed;
    }

    public int getSupportApiVersion() {
        return installed ? supportApiVersion : 0;
    }

    public void share(boolean timeline, String url, String title, String content, byte[] thumb) {
        if (installed) {
            SHARED.add(new String[] { timeline ? "timeline" : "session", url, title, content,
                    String.valueOf(thumb == null ? 0 : thumb.length) });
        }
    }
}
