/* Stand-in for the Weibo share SDK: keeps each share when Weibo is installed (installed=false: not installed). */
package com.zaltatro.common.share.model;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WeiboShareApi {

    public static boolean installed = true;
    /** Every share: {imagePath, text}. */
    public static final List<String[]> SHARED = Collections.synchronizedList(new ArrayList<String[]>());

    public WeiboShareApi(Activity activity) {
    }

    public void share(String imagePath, String text) {
        if (installed) {
            SHARED.add(new String[] { imagePath, text });
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
