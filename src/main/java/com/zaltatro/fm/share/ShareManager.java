/*
 * Shares to QZone through QZoneShareApi for one activity. Unlike the QQ manager, it checks the
 * result code and shows toasts that carry the API's own messages. The share listener turns
 * completion, error and cancel into message codes posted to a handler on the main looper. The
 * handler shows a toast for the code and then finishes the activity. Results from the other app
 * must be passed in through handleActivityResult.
 */
package com.zaltatro.fm.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.common.share.model.QZoneShareApi;
import com.zaltatro.common.share.model.ShareCancel;
import com.zaltatro.common.share.model.ShareError;
import com.zaltatro.common.share.model.ShareListener;
import com.zaltatro.common.share.model.ShareResult;
import com.zaltatro.common.utils.LogUtil;
import com.zaltatro.resource.fm.FmStringRes;

/**
 * QQ 空间分享实现类。
 */
public class ShareManager {

    // here use share task to invoke the share module and code
    private QZoneShareApi shareApi;

    /**
     * Bound to the main looper, so the toasts and finish run on the UI thread whichever thread
     * calls the listener.
     */
    private Handler handler;
    private Activity activity;

    public ShareManager(Activity activity) {
        if (DebugFlags.enabled) {
            System.out.println(Hack.class);
        }
        shareApi = new QZoneShareApi();
        // handleMessage reads the activity field only when a message is delivered, so assigning it
        // after the handler is created is enough.
        handler = new Handler(KGCommonApplication.getContext().getMainLooper()) {
            {
                if (DebugFlags.enabled) {
                    System.out.println(Hack.class);
                }
            }

            public void handleMessage(Message msg) {
                // If the activity is already finishing, the message is dropped, with no toast and
                // no second finish call.
                if (!ShareManager.this.activity.isFinishing()) {
                    switch (msg.what) {
                    // Code 1 shows the success string, and codes 2, 3 and 5 show the text carried
                    // in obj. Any code, known or not, ends with finish.
                    case 1:
                        Toast.makeText(KGCommonApplication.getContext(), FmStringRes.share_success, Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                    case 3:
                        String errorMsg = (String) msg.obj;
                        Toast.makeText(KGCommonApplication.getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                        break;
                    case 5:
                        String content = (String) msg.obj;
                        Toast.makeText(KGCommonApplication.getContext(), content, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    ShareManager.this.activity.finish();
                }
            }

        };
        this.activity = activity;
        shareApi.init();
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (shareApi != null) {
            shareApi.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void share(String title, String body, String url, String thumbUrl) {
        doShare(title, body, url, thumbUrl);
    }

    private void doShare(String title, String body, String url, String thumbUrl) {
        shareApi.share(activity, new ShareListener() {
            {
                if (DebugFlags.enabled) {
                    System.out.println(Hack.class);
                }
            }

            public void onError(ShareError error) {
                Message message = new Message();
                message.what = 2;
                message.obj = error.getMessage();
                handler.sendMessage(message);
            }

            public void onComplete(ShareResult result) {
                // Only result codes 1 and 2 post a message; any other code leaves the activity
                // open and shows no toast.
                switch (result.getCode()) {
                // 成功
                case 1:
                    handler.sendEmptyMessage(1);
                    break;
                case 2:
                    // Message.obtain takes a message from the pool, while the other callbacks
                    // create a new one; both are delivered the same way.
                    Message message = Message.obtain();
                    message.what = 2;
                    message.obj = result.getMessage();
                    handler.sendMessage(message);
                    break;
                }
            }

            public void onCancel(ShareCancel cancel) {
                LogUtil.debug("IRequestListener.onCancle:");
                Message message = new Message();
                message.what = 3;
                // Cancel is reported as code 3 with a fixed text, so the handler shows it as it
                // would show an error.
                message.obj = "取消分享";
                handler.sendMessage(message);
            }

        }, title, body, url, thumbUrl);
    }
}
