/*
 * Shows the lyrics of the song in the radio entry passed in the arguments, on a backdrop that
 * swallows touches. When the activity is created, it shows the loading panel and posts
 * MSG_LOAD_LRC. handleWorkerMessage then builds a cache name from singer, song name and hash, uses
 * a cached .krc or .lrc file or downloads one, parses it with the matching parser and joins the
 * words into lrcContent. The outcome returns as one of three handler messages, and dispatchMessage
 * switches between the loading, refresh and lyrics panels, reading lrcContent on success. The
 * window's menu-key flag is cleared in onActivityCreated and added back in onDestroy.
 */
package com.zaltatro.fm.play;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zaltatro.resource.fm.FmIdRes;
import com.zaltatro.resource.fm.FmLayoutRes;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.module.fm.model.SongEntry;
import com.zaltatro.common.utils.FileUtil;
import com.zaltatro.common.utils.StringUtil;
import com.zaltatro.fm.common.FmBaseWorkerFragment;
import com.zaltatro.fm.play.playback.LyricDownloader;
import com.zaltatro.framework.lyric.LyricData;
import com.zaltatro.framework.lyric.parser.KrcParser;
import com.zaltatro.framework.lyric.parser.LrcParser;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * 歌词查看页面
 */
public class SongLrcFragment extends FmBaseWorkerFragment implements View.OnClickListener {

    /**
     * MSG_LOAD_LRC is handled in handleWorkerMessage; the other three report its outcome and are
     * handled in dispatchMessage.
     */
    private static final int MSG_LOAD_LRC = 512;
    private static final int MSG_LOAD_LRC_SUCCESS = 513;
    private static final int MSG_LOAD_LRC_FAILED = 514;
    private static final int MSG_LOAD_LRC_EXP = 515;

    private ImageButton backButton;
    private TextView titleText;
    private View lrcBackground;
    private TextView lrcText;
    private View loadingLayout;
    private View refreshLayout;
    private View lrcLayout;

    private RadioEntry radioEntry;
    private SongEntry songEntry;
    private String lyricKeyword;

    private LyricDownloader lrcDownloader;

    /**
     * Written by handleWorkerMessage just before MSG_LOAD_LRC_SUCCESS is sent, and read only when
     * that message is dispatched.
     */
    private String lrcContent;

    public SongLrcFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle argsBundle = getArguments();
        if (argsBundle != null) {
            // The key must match what the caller puts in the arguments. Without it radioEntry
            // stays null and the page shows the no-lyrics text.
            radioEntry = argsBundle.getParcelable("radio_entry");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(FmLayoutRes.fm_fragment_song_lrc, container, false);
        bindViews(rootView);
        return rootView;
    }

    private void bindViews(View rootView) {
        lrcBackground = rootView.findViewById(FmIdRes.fm_song_lrc_bg);
        lrcText = (TextView) rootView.findViewById(FmIdRes.fm_song_lrc_text);

        loadingLayout = rootView.findViewById(FmIdRes.fm_lrc_loading_layout);
        refreshLayout = rootView.findViewById(FmIdRes.fm_lrc_refresh_layout);
        backButton = (ImageButton) rootView.findViewById(FmIdRes.fm_play_title_back_image);
        titleText = (TextView) rootView.findViewById(FmIdRes.fm_common_title_txt);
        // Falls back to a fixed title when no radio entry was passed.
        if (radioEntry != null) {
            titleText.setText(radioEntry.getName());
        } else {
            titleText.setText("查看歌词");
        }
        lrcLayout = rootView.findViewById(FmIdRes.fm_lrc_layout);

        // 防止点击穿透
        lrcBackground.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch on the backdrop, so taps never reach views
                // behind the page.
                return true;
            }
        });

        // 设置listener
        refreshLayout.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    @Override
    @SuppressLint("HandlerLeak")
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        disableMenuKey();

        songEntry = radioEntry != null ? radioEntry.getSong() : null;
        // Without a song no download is attempted and the loading panel is never shown.
        if (songEntry == null) {
            lrcText.setText("暂无歌词");
            return;
        }

        // 获取歌词关键字
        lyricKeyword = songEntry.getLyricUrl();
        // The song's lyric URL is the keyword handed to the downloader; if it is empty there is
        // nothing to fetch.
        if (StringUtil.isEmpty(lyricKeyword)) {
            lrcText.setText("暂无歌词");
        } else {
            // 显示加载布局
            showLoading();

            // 发送下载歌词消息
            this.postEmptyMessage(MSG_LOAD_LRC);
        }

    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation result;
        // A nextAnim of 0 means there is no transition resource, so the superclass default is
        // used.
        if (nextAnim == 0) {

            result = super.onCreateAnimation(transit, enter, nextAnim);
        } else {
            if (!enter) {
                // On exit the backdrop's drawable is made fully transparent before the animation
                // starts, so it is not visible while the page animates out.
                if (lrcBackground != null && lrcBackground.getBackground() != null) {
                    lrcBackground.getBackground().setAlpha(0);
                }
            }
            result = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            result.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The backdrop colour is applied only once the enter animation has ended.
                    if (enter) {
                        if (lrcBackground != null) {
                            lrcBackground.setBackgroundColor(0x40000000);
                        }
                    }
                }
            });
        }
        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Puts back the menu-key flag cleared in onActivityCreated.
        enableMenuKey();
    }

    /**
     * Loading, refresh and lyrics panels: each show method leaves exactly one of them visible.
     */
    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        refreshLayout.setVisibility(View.GONE);
        lrcLayout.setVisibility(View.GONE);
    }

    private void showRefresh() {
        loadingLayout.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.VISIBLE);
        lrcLayout.setVisibility(View.GONE);
    }

    private void showLrc() {
        loadingLayout.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.GONE);
        lrcLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 解除FLAG_NEEDS_MENU_KEY标记
     */
    private void disableMenuKey() {
        try {
            // The flag is looked up by name through reflection and read as a static field. If the
            // field does not exist on this platform, nothing is changed.
            Field flagField = WindowManager.LayoutParams.class.getField("FLAG_NEEDS_MENU_KEY");
            int flag = flagField.getInt(null);
            // activity comes from the base fragment and must be non-null at this point.
            activity.getWindow().clearFlags(flag);
        } catch (IllegalArgumentException e) {

        } catch (IllegalAccessException e) {

        } catch (NoSuchFieldException e) {

        }
    }

    /**
     * 恢复FLAG_NEEDS_MENU_KEY标记
     */
    private void enableMenuKey() {
        try {
            Field flagField = WindowManager.LayoutParams.class.getField("FLAG_NEEDS_MENU_KEY");
            int flag = flagField.getInt(null);
            activity.getWindow().addFlags(flag);
        } catch (IllegalArgumentException e) {

        } catch (IllegalAccessException e) {

        } catch (NoSuchFieldException e) {

        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Retry repeats the whole load, including the cache check.
        if (id == FmIdRes.fm_lrc_refresh_layout) {
            showLoading();
            this.postEmptyMessage(MSG_LOAD_LRC);
        } else if (id == FmIdRes.fm_play_title_back_image) {
            this.getFragmentManager().popBackStack();
        }

    }

    @Override
    protected void handleWorkerMessage(Message msg) {
        switch (msg.what) {
            case MSG_LOAD_LRC:
                // 下载歌词
                StringBuilder sb = new StringBuilder();
                // Example: singer A, song B and hash h give A-B-h, stored as
                // cacheDir/lyric/A-B-h.krc or A-B-h.lrc.
                sb.append(songEntry.getSinger()).append("-");
                sb.append(songEntry.getSongName()).append("-");
                sb.append(songEntry.getHash());
                String saveName = sb.toString();
                String saveDir = activity.getCacheDir().getAbsolutePath() + "/lyric/";
                String savePath = saveDir + saveName;
                String lyricPath = null;

                boolean isCached = false;
                // The .krc file is checked first, so it wins when both exist.
                if (FileUtil.exists(savePath + ".krc")) {
                    isCached = true;
                    lyricPath = savePath + ".krc";
                } else if (FileUtil.exists(savePath + ".lrc")) {
                    isCached = true;
                    lyricPath = savePath + ".lrc";
                }

                if (!isCached) {
                    // 歌词文件夹不存在就创建一个
                    FileUtil.createDirectory(saveDir);
                    // download() returns the saved file's path; an empty or null result is handled
                    // below as a failure.
                    lrcDownloader = new LyricDownloader(lyricKeyword, saveName,
                            saveDir);
                    try {
                        // An exception sends MSG_LOAD_LRC_EXP, which shows the refresh panel so
                        // the user can retry; return skips parsing.
                        lyricPath = lrcDownloader.download();
                    } catch (Exception e) {
                        // Removing pending copies before sending keeps at most one of each outcome
                        // message queued.
                        handler.removeMessages(MSG_LOAD_LRC_EXP);
                        handler.sendEmptyMessage(MSG_LOAD_LRC_EXP);
                        e.printStackTrace();
                        return;
                    }
                }

                // 根据路径为空的情况展示歌词
                if (StringUtil.isEmpty(lyricPath)) {
                    handler.removeMessages(MSG_LOAD_LRC_FAILED);
                    handler.sendEmptyMessage(MSG_LOAD_LRC_FAILED);
                    break;
                }
                // Lowercasing with Locale.US makes the extension check case-insensitive whatever
                // the device language, so .KRC matches .krc.
                String lowerPath = lyricPath.toLowerCase(Locale.US);

                // 解析歌词
                LyricData lyricContent;
                if (lowerPath.endsWith(".krc")) {
                    KrcParser parser = new KrcParser();
                    lyricContent = parser.parse(lyricPath);
                } else if (lowerPath.endsWith(".lrc")) {
                    LrcParser parser = new LrcParser();
                    lyricContent = parser.parse(lyricPath);
                } else {
                    // A file with any other extension is deleted and reported as a failure.
                    FileUtil.delete(lyricPath);
                    handler.removeMessages(MSG_LOAD_LRC_FAILED);
                    handler.sendEmptyMessage(MSG_LOAD_LRC_FAILED);
                    return;
                }

                // 获取解析后的歌词
                if (lyricContent != null && lyricContent.lyrics != null) {
                    // Each inner array holds the word pieces of one line. They are joined with no
                    // separator, and each line ends in a newline. Example: {{He, llo}, {Hi}} gives
                    // Hello and Hi on two lines.
                    String[][] lyricText = lyricContent.lyrics.getWords();
                    StringBuilder text = new StringBuilder();
                    for (int i = 0; i < lyricText.length; i++) {
                        for (int j = 0; j < lyricText[i].length; j++) {
                            text.append(lyricText[i][j]);
                        }
                        text.append("\n");
                    }
                    lrcContent = text.toString();
                    // An empty words array yields an empty string, which falls through to the
                    // failure path below.
                    if (!StringUtil.isEmpty(lrcContent)) {
                        handler.removeMessages(MSG_LOAD_LRC_SUCCESS);
                        handler.sendEmptyMessage(MSG_LOAD_LRC_SUCCESS);
                        return;
                    }
                } else {
                    // Deleting the unusable file means the next load finds no cache and downloads
                    // again.
                    FileUtil.delete(lyricPath);
                    handler.removeMessages(MSG_LOAD_LRC_FAILED);
                    handler.sendEmptyMessage(MSG_LOAD_LRC_FAILED);
                    break;
                }

                // 无法解析则加载失败
                FileUtil.delete(lyricPath);
                // Reached when parsing gave no text; the file is deleted so the next load
                // downloads again.
                handler.removeMessages(MSG_LOAD_LRC_FAILED);
                handler.sendEmptyMessage(MSG_LOAD_LRC_FAILED);
                break;
        }
    }

    @Override
    protected void dispatchMessage(Message msg) {
        switch (msg.what) {
            case MSG_LOAD_LRC_SUCCESS:
                // 加载歌词
                lrcText.setText(lrcContent);
                showLrc();

            break;
            case MSG_LOAD_LRC_FAILED:
                // 加载歌词失败
                showLrc();
                // A failed load shows the lyrics panel with placeholder text; only a download
                // exception shows the refresh panel.
                lrcText.setText("暂无歌词");
            break;
            case MSG_LOAD_LRC_EXP:
                // Lets the user tap refresh, which posts MSG_LOAD_LRC again.
                showRefresh();
            break;
        }
    }
}
