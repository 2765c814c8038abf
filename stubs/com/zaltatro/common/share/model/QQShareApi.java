/* Stand-in for the QQ share SDK: keeps each share it is asked for and answers as a device with QQ installed does (installed=false: not installed). */
package com.zaltatro.common.share.model;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QQShareApi {

    public static boolean installed = true;
    /** Every share asked for, QQ and QZone: {target, title, body, url, thumbUrl}. */
    public static final List<String[]> SHARED = Collections.synchronizedList(new ArrayList<String[]>());

    protected String target() {
        return "qq";
    }

    public void init() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void share(Activity activity, ShareListener listener, String title, String body, String url,
            String thumbUrl) {
        if (!installed) {
            listener.onError(new ShareError("请安装最新版本的QQ客户端"));
            return;
        }
        SHARED.add(new String[] { target(), title, body, url, thumbUrl });
        listener.onComplete(new ShareResult(1, "分享成功"));
    }
}
