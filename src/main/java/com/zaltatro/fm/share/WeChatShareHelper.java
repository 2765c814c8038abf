/*
 * Shares a link card to a WeChat chat or the timeline after checking that the app is installed,
 * that the timeline is supported when it is the target, and that the network is available. Each
 * failed check shows a toast on the UI thread through the activity and stops the share. Otherwise
 * a thumbnail is made from the given image file, or from a bundled avatar if that file cannot be
 * decoded. The thumbnail is compressed to JPEG bytes and passed with the url, title and content to
 * WeChatShareApi.
 */
package com.zaltatro.fm.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.common.share.model.WeChatShareApi;
import com.zaltatro.common.utils.BitmapConfig;
import com.zaltatro.common.utils.BitmapUtil;
import com.zaltatro.common.utils.ImageUtils;
import com.zaltatro.common.utils.LogUtil;
import com.zaltatro.common.utils.NetworkUtils;
import com.zaltatro.common.utils.ViewUtils;
import com.zaltatro.resource.fm.FmDrawableRes;

import java.io.ByteArrayOutputStream;

/**
 * 
 * 微信分享实现类。
 * 
 */
public class WeChatShareHelper {
    /**
     * A new API object for each helper; installation, version support and sharing are all checked
     * or done through it.
     */
    private WeChatShareApi wxApi;
    private Context context;
    
    private static final int defaultIcon = FmDrawableRes.default_mv_icon;

    
    public WeChatShareHelper(Context context) {
        if (DebugFlags.enabled) {
            System.out.println(Hack.class);
        }
        this.context = context;
        wxApi = new WeChatShareApi();
    }
    
    /**
     * 微信分享逻辑，包括网络状态、图片资源等的判断，能够分享的话会调用到微信api
     */
    public void shareToWeChat(final Activity activity, final boolean bIsTimeline,
            String title, String content, String imageUri, String url) {
        // The checks run in this order, and only the first failure is reported: installation, then
        // timeline support, then network.
        if (!wxApi.isInstalled()) {
            LogUtil.info("wei xin not founded");
            // runOnUiThread lets the toast be shown even when this method is called from a worker
            // thread.
            activity.runOnUiThread(new Runnable() {
                {
                    if (DebugFlags.enabled) {
                        System.out.println(Hack.class);
                    }
                }

                @Override
                public void run() {
                    Toast.makeText(WeChatShareHelper.this.context.getApplicationContext(),
                            "请安装最新版本的微信!", Toast.LENGTH_LONG).show();
                }
            });
        } else if (bIsTimeline && wxApi.getSupportApiVersion() < 0x21020001) {
            // Reached only for timeline shares whose reported API version is below 0x21020001;
            // chat shares skip this check.
            LogUtil.info("wei xin friend not suppored");
            activity.runOnUiThread(new Runnable() {
                {
                    if (DebugFlags.enabled) {
                        System.out.println(Hack.class);
                    }
                }

                @Override
                public void run() {
                    Toast.makeText(WeChatShareHelper.this.context.getApplicationContext(),
                            "请安装最新版本的微信!", Toast.LENGTH_LONG).show();
                }
            });
        } else if (!NetworkUtils.isNetworkAvailable(activity)) {
            activity.runOnUiThread(new Runnable() {
                {
                    if (DebugFlags.enabled) {
                        System.out.println(Hack.class);
                    }
                }

                @Override
                public void run() {
                    Toast.makeText(WeChatShareHelper.this.context.getApplicationContext(),
                            "网络问题请稍后再试", Toast.LENGTH_LONG).show();
                }
            });
        } else {
            byte[] thumbData = null;
            // When decoding gives no bitmap, the bundled avatar is used instead.
            Bitmap pic = BitmapUtil.decodeFile(imageUri, BitmapConfig.getDefault());
            if (pic != null) {
                // Scaled to 150 by 150 before compression; the bitmap passed to compressBitmap is
                // recycled there, and the decoded original is recycled on the next line.
                thumbData = compressBitmap(ImageUtils.scaleBitmap(pic, 150, 150), true);
                pic.recycle();
            } else {
                Bitmap defaultIconBitmap = BitmapFactory.decodeResource(this.context.getResources(),
                        FmDrawableRes.playing_bar_default_avatar);
                if (defaultIconBitmap != null) {
                    thumbData = compressBitmap(defaultIconBitmap, true);
                }
            }
            // thumbData can still be null if the fallback resource fails to decode, and the share
            // goes ahead without a thumbnail.
            wxApi.share(bIsTimeline, url, title, content, thumbData);
        }
    }

    /**
     * Encodes the bitmap as JPEG at quality 80 into memory and returns the bytes. When recycle is
     * true the bitmap is released after encoding, so callers must not use it afterwards.
     */
    private byte[] compressBitmap(Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        if (recycle) bitmap.recycle();
        byte[] ret = out.toByteArray();
        try {
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
}
