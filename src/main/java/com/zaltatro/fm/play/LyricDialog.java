/*
 * Shows the lyrics of the current radio song in a full-screen dialog. Construction binds the
 * views, picks the title and either shows the "no song" state or starts loadLyric(). loadLyric()
 * runs on a worker thread: it finds a cached .krc or .lrc file or downloads one, parses it into
 * plain text, then posts code 513, 514 or 515 to the handler. The handler, on the thread that
 * built the dialog, switches among four mutually exclusive layouts. show() and dismiss() set and
 * clear PlayItemFragment's lyric-showing flag.
 */
package com.zaltatro.fm.play;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltatro.common.broadcast.BroadcastHelper;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.module.fm.model.SongEntry;
import com.zaltatro.common.utils.FileUtil;
import com.zaltatro.common.utils.StringUtil;
import com.zaltatro.common.utils.ViewUtils;
import com.zaltatro.fm.framework.component.base.BaseDialog;
import com.zaltatro.fm.play.adapter.PlayItemFragment;
import com.zaltatro.framework.lyric.LyricData;
import com.zaltatro.framework.lyric.parser.KrcParser;
import com.zaltatro.framework.lyric.parser.LrcParser;
import com.zaltatro.resource.fm.FmDrawableRes;
import com.zaltatro.resource.fm.FmIdRes;
import com.zaltatro.resource.fm.FmLayoutRes;
import com.zaltatro.resource.fm.FmStyleRes;

import java.util.Locale;

/**
 * 歌词对话框
 */
public class LyricDialog extends BaseDialog implements View.OnClickListener {

    private Activity activity;
    private RadioEntry radioEntry;
    private SongEntry song;
    private TextView lyricText;
    private View lyricBackground;
    private View loadingLayout;
    private View refreshLayout;
    private View noSongLayout;
    private View lyricLayout;
    private View commonTitleBar;
    private ImageButton backButton;
    private TextView titleText;
    private String songHash;
    /**
     * Written by the worker thread just before it posts 513; the handler reads it only when
     * handling 513.
     */
    private String lyricContent;
    /**
     * A new downloader is created on each load that misses the cache.
     */
    private com.zaltatro.fm.play.playback.LyricDownloader lyricLoader;
    private View contentView;

    /**
     * The handler field's initializer runs before this body, so the handler already exists when
     * inflateContentView() may start loadLyric(). radioEntry must be assigned before inflating,
     * because bindViews() reads it.
     */
    public LyricDialog(Activity activity, RadioEntry radioEntry) {
        super(activity, FmStyleRes.fm_program_dialog_style);
        this.activity = activity;
        this.radioEntry = radioEntry;
        inflateContentView(activity);
        // Anchors the window at the top-left corner and makes it fill the screen in both
        // directions.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.x = 0;
        lp.y = 0;
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);
        // The translucent status and navigation bar flags exist only from API 19, hence the
        // version check.
        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        // Touching outside the content cancels the dialog. Cancelling still goes through the
        // overridden dismiss(), which resets the lyric-showing flag and sends the broadcast.
        setCanceledOnTouchOutside(true);
    }

    /**
     * The layout is inflated with no parent, so its size comes from the MATCH_PARENT params passed
     * to addContentView().
     */
    private void inflateContentView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        contentView = inflater.inflate(FmLayoutRes.fm_fragment_song_lrc, null);
        bindViews(contentView);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        addContentView(contentView, lp);
    }

    /**
     * Besides finding the views, this sets the title and chooses the first state. A null song or
     * an empty hash shows "no song". Otherwise it shows loading and starts a load.
     */
    private void bindViews(View contentView) {
        lyricBackground = contentView.findViewById(FmIdRes.fm_song_lrc_bg);
        lyricText = (TextView) contentView
                .findViewById(FmIdRes.fm_song_lrc_text);
        loadingLayout = contentView
                .findViewById(FmIdRes.fm_lrc_loading_layout);
        refreshLayout = contentView
                .findViewById(FmIdRes.fm_lrc_refresh_layout);
        noSongLayout = contentView.findViewById(FmIdRes.fm_lrc_no_song);
        backButton = (ImageButton) contentView
                .findViewById(FmIdRes.fm_play_title_back_image);
        backButton.setImageResource(FmDrawableRes.ic_common_title_bar_close);
        titleText = (TextView) contentView
                .findViewById(FmIdRes.fm_common_title_txt);
        commonTitleBar = contentView
                .findViewById(FmIdRes.fm_song_lrc_common_title_bar);
        song = radioEntry.getSong();
        if (song != null) {
            titleText.setText(song.getSongName());
        } else {
            // Fallback title when the entry has no song.
            titleText.setText("查看歌词");
        }
        lyricLayout = contentView.findViewById(FmIdRes.fm_lrc_layout);
        // Returning true makes the background view consume every touch it receives.
        lyricBackground.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        refreshLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
        if (song == null) {
            showNoSong();
        } else {
            songHash = song.getHash();
            if (StringUtil.isEmpty(songHash)) {
                showNoSong();
            } else {
                showLoading();
                loadLyric();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The refresh layout is shown only after code 515, which only loadLyric() posts, and
        // loadLyric() only runs when song is non-null.
        int id = v.getId();
        if (id == FmIdRes.fm_lrc_refresh_layout) {
            showLoading();
            loadLyric();
        } else if (id == FmIdRes.fm_play_title_back_image) {
            dismiss();
        }
    }

    /**
     * Runs on a new thread each call, so a refresh click during a load starts a second worker.
     * Every path ends by posting exactly one of 513 (text ready), 514 (no usable lyrics) or 515
     * (download threw).
     */
    private void loadLyric() {
        new Thread() {
            @Override
            public void run() {
                StringBuilder builder = new StringBuilder();
                // The cache file name is singer-song-id. For example, "A-B-42" is looked up as
                // A-B-42.krc first, then A-B-42.lrc. A "/" in a name becomes "_", so the file
                // stays in the lyric folder.
                builder.append(song.getSinger()).append("-");
                builder.append(song.getSongName()).append("-");
                builder.append(song.getSongId());
                String fileName = builder.toString().replace('/', '_');
                String lrcDirPath = activity.getCacheDir().getAbsolutePath()
                        + "/lyric/";
                String localPath = lrcDirPath + fileName;
                // A cached .krc is preferred. The .lrc file is checked only when no .krc exists.
                boolean exist = FileUtil
                        .exists(localPath + ".krc");
                if (exist) {
                    localPath += ".krc";
                } else {
                    exist = FileUtil
                            .exists(localPath + ".lrc");
                    if (exist) {
                        localPath += ".lrc";
                    }
                }
                if (!exist) {
                    // The lyric folder is created before the download, which is given this folder
                    // as its target.
                    FileUtil.createDirectory(lrcDirPath);
                    lyricLoader = new com.zaltatro.fm.play.playback.LyricDownloader(
                            song.getLyricUrl(), fileName, lrcDirPath);
                    try {
                        // The downloader's return value becomes the path to parse. An exception
                        // leads to 515, which shows the refresh layout so the user can retry.
                        localPath = lyricLoader.download();
                    } catch (Exception e) {
                        // Removing any pending message with the same code before sending keeps at
                        // most one of each code queued.
                        handler.removeMessages(515);
                        handler.sendEmptyMessage(515);
                        e.printStackTrace();
                        return;
                    }
                }
                // An empty path after a download counts as "no lyrics", not as a failure, so no
                // retry is offered.
                if (StringUtil.isEmpty(localPath)) {
                    handler.removeMessages(514);
                    handler.sendEmptyMessage(514);
                    return;
                }
                // The extension is matched in lower case with Locale.US, so ".KRC" is also treated
                // as a krc file.
                String lowerPath = localPath.toLowerCase(Locale.US);
                LyricData lyricData = null;
                if (lowerPath.endsWith(".krc")) {
                    KrcParser krcParser = new KrcParser();
                    lyricData = krcParser.parse(localPath);
                } else if (lowerPath.endsWith(".lrc")) {
                    LrcParser lrcParser = new LrcParser();
                    lyricData = lrcParser.parse(localPath);
                } else {
                    // A file with any other extension is deleted. The cache lookup only checks for
                    // .krc and .lrc anyway.
                    FileUtil.delete(localPath);
                    handler.removeMessages(514);
                    handler.sendEmptyMessage(514);
                    return;
                }

                // An unparsable file is deleted, so the next load misses the cache and downloads
                // it again.
                if (lyricData == null || lyricData.lyrics == null) {
                    FileUtil.delete(localPath);
                    handler.removeMessages(514);
                    handler.sendEmptyMessage(514);
                } else {
                    // Each row is one lyric line split into words. For example, {{"a","b"},{"c"}}
                    // gives "ab\nc\n". An empty array gives "", which leads to 514 and deletes the
                    // file.
                    String[][] lines = lyricData.lyrics.getWords();
                    StringBuilder lyricBuilder = new StringBuilder();
                    for (int i = 0; i < lines.length; i++) {
                        for (int j = 0; j < lines[i].length; j++) {
                            lyricBuilder.append(lines[i][j]);
                        }
                        lyricBuilder.append("\n");
                    }
                    lyricContent = lyricBuilder.toString();
                    if (StringUtil.isEmpty(lyricContent)) {
                        FileUtil.delete(localPath);
                        handler.removeMessages(514);
                        handler.sendEmptyMessage(514);
                    } else {
                        handler.removeMessages(513);
                        handler.sendEmptyMessage(513);
                    }
                }
            }
        }.start();
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 513:// 歌词加载成功
                lyricText.setText(lyricContent);
                showLyric();
                break;
            case 514:// 没有歌词
                showNoSong();
                break;
            case 515:// 歌词下载失败
                showRefreshLayout();
                break;
            }
        }

    };

    /**
     * Each of the four show methods makes exactly one of the loading, refresh, lyric and no-song
     * layouts visible and hides the other three.
     */
    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        refreshLayout.setVisibility(View.GONE);
        lyricLayout.setVisibility(View.GONE);
        noSongLayout.setVisibility(View.GONE);
    }

    private void showRefreshLayout() {
        loadingLayout.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.VISIBLE);
        lyricLayout.setVisibility(View.GONE);
        noSongLayout.setVisibility(View.GONE);
    }

    private void showLyric() {
        loadingLayout.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.GONE);
        lyricLayout.setVisibility(View.VISIBLE);
        noSongLayout.setVisibility(View.GONE);
    }

    private void showNoSong() {
        loadingLayout.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.GONE);
        lyricLayout.setVisibility(View.GONE);
        noSongLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void dismiss() {
        // The lyric-showing flag is cleared before the broadcast, which restarts the play page
        // animation.
        PlayItemFragment.setLyricShowing(false);
        if (activity != null) {
            BroadcastHelper.sendBroadcast(new Intent(
                    "fm_play_page_start_animition_action"));
        }
        super.dismiss();
    }

    @Override
    public void show() {
        // The title bar is adjusted only after super.show(), and the lyric-showing flag is set
        // here. dismiss() clears it.
        super.show();
        ViewUtils.adjustTitleBar(commonTitleBar, activity);
        PlayItemFragment.setLyricShowing(true);
    }
}
