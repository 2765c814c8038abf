/*
 * Share task for a radio channel. It builds the title, body and link once in onPrepare, and each
 * platform click handler passes them to the matching helper: the Weibo API, the WeChat helper, the
 * QQ manager, the QZone manager, or a system chooser intent. Each link gets its own platform tag
 * appended to the source parameter, such as weibo, weixin, wxquan, qq, qzone or other. Extras
 * given to the constructor decide whether a play-page screenshot is shared instead of the channel
 * image. The helpers receive activity results through onActivityResult, so the hosting activity
 * must forward them here.
 */
package com.zaltatro.fm.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.service.util.ServiceHelper;
import com.zaltatro.common.share.model.WeiboShareApi;
import com.zaltatro.common.share.ui.ShareItem;
import com.zaltatro.common.sharev2.task.BaseShareTask;
import com.zaltatro.common.statistics.trace.StatisticsKey;
import com.zaltatro.common.statistics.trace.event.StatEvent;
import com.zaltatro.common.utils.BitmapConfig;
import com.zaltatro.common.utils.BitmapUtil;
import com.zaltatro.common.utils.ExtFile;
import com.zaltatro.common.utils.StringUtil;
import com.zaltatro.fm.cache.DbPaths;
import com.zaltatro.resource.fm.FmStringRes;

import java.io.File;
import java.util.HashMap;

public class RadioShareTask extends BaseShareTask {
    /**
     * May be null; then generic texts are used, Weibo still shares, and the WeChat, QQ, QZone and
     * other handlers only call super.
     */
    private RadioEntry radioEntry;

    private boolean fromPlayPage = false;

    /**
     * Screenshot file used in place of the channel image when fromPlayPage is true.
     */
    private String screenshotPath;

    private String weiboSuffix;

    private WeiboShareApi weiboShare = null;

    private QqShareManager qqShare = null;

    private ShareManager qzoneShare = null;

    private String shareTitle;
    private String shareBody;
    private String shareUrl;
    
    public RadioShareTask(RadioEntry radioEntry, HashMap<String, Object> parameters) {
        this.radioEntry = radioEntry;
        // Copies the caller's entries into a new map, so later changes to the caller's map do not
        // reach the task.
        this.extras = new HashMap<String, Object>();
        if(parameters != null) {
            this.extras.putAll(parameters);
        }
    }

    protected WeiboShareApi getWeiboShare() {
        return weiboShare;
    }

    @Override
    protected void onPrepare() {
        super.onPrepare();
        initShareContent();
    }

    private void initShareContent() {
        // Both extras are read at prepare time, not in the constructor.
        fromPlayPage = (Boolean) getExtra("from_play_page", Boolean.class);
        screenshotPath = (String) getExtra("play_page_screenshot_path", String.class);

        weiboSuffix = "（来自 @声海 海量曲库，极致音质）";
        if (radioEntry != null) {
            // The channel name is wrapped in hash signs, and the program name loses its trailing
            // suffix, so a program named "Morning节目" is quoted as "Morning".
            this.shareTitle = "#" + radioEntry.getName() + "#" + "的《" + stripProgramSuffix(radioEntry.getProgramName()) +"》节目很好听哦，小伙伴们都来听一下~";
            this.shareBody = stripProgramSuffix(radioEntry.getProgramName()) + "节目很好听哦，小伙伴们都来听一下吧！";
            // The link ends with an empty source value, and each handler appends its own platform
            // tag to it.
            this.shareUrl = "http://fm.radio.example/share/channel/" + radioEntry.getRadioId() + "/?source=";
        } else {
            this.shareTitle = "声海收音机直播很好听哦，小伙伴们都来听一下吧！";
            this.shareBody = "声海收音机直播很好听哦，小伙伴们都来听一下吧！ ";
            this.shareUrl = "";
        }
    }

    /**
     * Created on first use and kept, so onActivityResult forwards results to the same instance
     * that started the share.
     */
    public QqShareManager getQqShare() {
        if (qqShare == null) {
            qqShare = new QqShareManager(activity);
        }
        return qqShare;
    }

    public ShareManager getQzoneShare() {
        if (qzoneShare == null) {
            qzoneShare = new ShareManager(activity);
        }
        return qzoneShare;
    }

    @Override
    public boolean onWeiboClick(ShareItem view) {
        ServiceHelper.sendStatistics(new StatEvent(getContext(), StatisticsKey.SHARE_FM_WEIBO));
        // A new Weibo API object is made on each click, and the field keeps the latest one so
        // onActivityResult reaches it.
        weiboShare = new WeiboShareApi(activity);
        if (fromPlayPage) {
            // From the play page the screenshot is attached to the title, suffix and tagged link.
            weiboShare.share(screenshotPath, shareTitle + weiboSuffix + " " + shareUrl + "weibo");
        } else {
            // Without a radioEntry there is no channel image, and the text is shared alone.
            Bitmap src = radioEntry == null ? null : BitmapUtil.decodeFile(DbPaths.getChannelImageUrl(radioEntry.getRadioId()), BitmapConfig.getDefault());
            String imgPath = StringUtil.getTempImagePath();
            // The channel image is written to a temp file and attached; without it no image is passed.
            if (src == null || !BitmapUtil.saveToFile(src, imgPath, Bitmap.CompressFormat.JPEG)) {
                imgPath = "";
            }
            weiboShare.share(imgPath, shareTitle + weiboSuffix + " " + shareUrl + "weibo");
        }
        return super.onWeiboClick(view);
    }

    /**
     * Used by both WeChat handlers, which differ only in the statistics key and the link tag
     * (weixin for chat, wxquan for timeline). The share sheet is dismissed only when a channel
     * exists.
     */
    private void shareToWeChat(boolean isTimeline) {
        if (radioEntry != null) {
            WeChatShareHelper helper = new WeChatShareHelper(activity.getApplicationContext());
            if (isTimeline) {
                ServiceHelper.sendStatistics(new StatEvent(getContext(), StatisticsKey.SHARE_FM_WECHAT_TIMELINE));
                helper.shareToWeChat(activity, isTimeline, radioEntry.getName(), shareBody, DbPaths
                        .getChannelImageUrl(radioEntry.getRadioId()), shareUrl + "wxquan");
            } else {
                ServiceHelper.sendStatistics(new StatEvent(getContext(), StatisticsKey.SHARE_FM_WECHAT));
                helper.shareToWeChat(activity, isTimeline, radioEntry.getName(),
                        shareBody, DbPaths.getChannelImageUrl(radioEntry.getRadioId()), shareUrl + "weixin");
            }
            dismiss();
        }
    }

    @Override
    public boolean onWeChatClick(ShareItem view) {
        shareToWeChat(false);
        return super.onWeChatClick(view);
    }

    @Override
    public boolean onWeChatTimelineClick(ShareItem view) {
        shareToWeChat(true);
        return super.onWeChatTimelineClick(view);
    }

    @Override
    public boolean onQQClick(ShareItem view) {
        if (radioEntry != null) {
            ServiceHelper.sendStatistics(new StatEvent(getContext(), StatisticsKey.SHARE_FM_QQ));
            getQqShare().share(radioEntry.getName(),
                    shareBody, shareUrl + "qq", DbPaths.getChannelImageUrl(radioEntry.getRadioId()));
        }
        return super.onQQClick(view);
    }

    @Override
    public boolean onQZoneClick(ShareItem view) {
        if (radioEntry != null) {
            ServiceHelper.sendStatistics(new StatEvent(getContext(), StatisticsKey.SHARE_FM_QZONE));
            getQzoneShare().share(radioEntry.getName(),
                    shareBody, shareUrl + "qzone", DbPaths.getChannelImageUrl(radioEntry.getRadioId()));
        }
        return super.onQZoneClick(view);
    }

    @Override
    public boolean onOtherClick(ShareItem view) {
        if (radioEntry != null) {
            shareViaIntent(activity, radioEntry.getName(), shareBody,
                    DbPaths.getChannelImageUrl(radioEntry.getRadioId()), shareUrl + "other");
            dismiss();
        }
        return super.onOtherClick(view);
    }

    private void shareViaIntent(Context context, String title, String body, String thumbUrl, String url) {
        String sharePathString;
        if (fromPlayPage) {
            sharePathString = screenshotPath;
        } else {
            Bitmap src = BitmapUtil.decodeFile(thumbUrl, BitmapConfig.getDefault());
            sharePathString = StringUtil.getTempImagePath();
            BitmapUtil.saveToFile(src, sharePathString, Bitmap.CompressFormat.JPEG);
        }
        File newFile = new ExtFile(sharePathString);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (newFile.exists()) {
            intent.putExtra(android.content.Intent.EXTRA_STREAM,
                    Uri.fromFile(newFile));
            // The text is the body followed directly by the link.
            intent.putExtra(Intent.EXTRA_TEXT, body + url);
            intent.setType("image/*");
            context.startActivity(Intent.createChooser(
                    intent, context.getString(FmStringRes.share_chooser_title)));
        } else {
            intent.putExtra(Intent.EXTRA_TEXT, body + url);
            intent.setType("text/*");
            context.startActivity(Intent.createChooser(
                    intent, context.getString(FmStringRes.share_chooser_title)));
        }
    }

    /**
     * Null or empty names become a fixed default label, and a trailing two-character suffix is cut
     * off, so "Sports节目" gives "Sports"; all other names pass through unchanged.
     */
    private String stripProgramSuffix(String programName) {
        String ret = programName;
        if (TextUtils.isEmpty(ret)) {
            ret = "直播";
        } else if (ret.endsWith("节目")) {
            ret = ret.substring(0, ret.length() - 2);
        }
        return ret;
    }

    /**
     * Forwards the result to each helper created so far; helpers that were never created are
     * skipped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (weiboShare != null) {
            weiboShare.onActivityResult(requestCode, resultCode, data);
        }
        if (qzoneShare != null) {
            qzoneShare.handleActivityResult(requestCode, resultCode, data);
        }
        if (qqShare != null) {
            qqShare.handleActivityResult(requestCode, resultCode, data);
        }
    }
}
