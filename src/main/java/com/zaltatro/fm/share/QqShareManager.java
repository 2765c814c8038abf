/*
 * Shares to QQ through QQShareApi for one activity and turns the outcome into UI actions on the
 * main thread. The listener given to the API posts a message code to a handler bound to the main
 * looper. Completion and cancel close the activity, while an error shows a toast and then closes
 * it. The owning activity must pass its activity results to handleActivityResult so the API
 * receives the reply.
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
import com.zaltatro.common.share.model.QQShareApi;
import com.zaltatro.common.share.model.ShareCancel;
import com.zaltatro.common.share.model.ShareError;
import com.zaltatro.common.share.model.ShareListener;
import com.zaltatro.common.share.model.ShareResult;

/**
 * 
 * QQ 分享实现类。
 * 
 */
public class QqShareManager {
    // here use share task to invoke the share module and code
    private QQShareApi shareApi;

    /**
     * Activity the share starts from; the handler finishes it when the share ends.
     */
    private Activity activity;

    public QqShareManager(Activity activity) {
        if (DebugFlags.enabled) {
            System.out.println(Hack.class);
        }
        // The API is created and initialised here, so share can be called as soon as the
        // constructor returns.
        shareApi = new QQShareApi();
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

    /**
     * Each call registers a new listener, and its callbacks go through the handler so that the
     * toasts and finish run on the main looper.
     */
    private void doShare(String title, String body, String url, String thumbUrl) {
        shareApi.share(activity, new ShareListener() {
            {
                if (DebugFlags.enabled) {
                    System.out.println(Hack.class);
                }
            }

            @Override
            public void onError(ShareError error) {
                Message message = new Message();
                message.what = 2;
                // The error text is carried in obj, but case 2 shows a fixed toast and does not
                // read it.
                message.obj = error.getMessage();
                handler.sendMessage(message);
            }

            @Override
            public void onComplete(ShareResult result) {
                handler.sendEmptyMessage(0);
            }

            @Override
            public void onCancel(ShareCancel cancel) {
                handler.sendEmptyMessage(4);
            }
        }, title, body, url, thumbUrl);
    }

    /**
     * Maps message codes to UI actions; the listener above sends 0 on completion, 2 on error and 4
     * on cancel.
     */
    Handler handler = new Handler(KGCommonApplication.getContext().getMainLooper()) {
        {
            if (DebugFlags.enabled) {
                System.out.println(Hack.class);
            }
        }

        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                activity.finish();
                break;
            case 1:
                Toast.makeText(KGCommonApplication.getContext(), "请安装最新版本的QQ客户端!", Toast.LENGTH_LONG).show();
                break;
            case 2:
                Toast.makeText(KGCommonApplication.getContext(), "该歌曲暂不支持分享操作", Toast.LENGTH_SHORT).show();
                activity.finish();
                break;
            case 3:
                Toast.makeText(KGCommonApplication.getContext(), "网络问题请稍后再试", Toast.LENGTH_SHORT).show();
                activity.finish();
                break;
            case 4:
                activity.finish();
                break;
            default:
                break;
            }
        }
    };
}
