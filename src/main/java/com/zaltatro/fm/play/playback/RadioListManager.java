/*
 * Holds the app-wide channel list that the player plays from, loading it from the RadioDao table
 * and saving changes back. playAt wraps a chosen list with a copy of its last channel in front and
 * of its first at the end, so the list and every index the player sees are shifted by one.
 * setRadioList stores that padded list and a background thread writes the unpadded middle back to
 * the table, while getRadioEntries rebuilds the same padding when it loads from the table and
 * gives each entry a stream URL through buildPlayUrl. Current-channel lookups go through the index
 * AppStatistics reports, and playRadio starts playback and saves the unpadded index for loadData
 * to resume from.
 */
package com.zaltatro.fm.play.playback;

import android.content.Context;
import android.view.View;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.module.fm.model.SongEntry;
import com.zaltatro.common.utils.LogUtil;
import com.zaltatro.common.utils.NetworkUtils;
import com.zaltatro.common.utils.ViewUtils;
import com.zaltatro.fm.app.AppStatistics;
import com.zaltatro.fm.db.dao.RadioDao;
import com.zaltatro.fm.db.dao.RadioSearchDao;
import com.zaltatro.fm.prefs.MessagePrefs;
import com.zaltatro.fm.prefs.PlayDataPrefs;
import com.zaltatro.fm.prefs.QualityConstants;
import com.zaltatro.fm.prefs.UrlPrefs;

import java.util.ArrayList;

public class RadioListManager {
    private ArrayList<RadioEntry> radioList = null;
    /**
     * Volatile so other threads see changes; false while playAt rebuilds the list and hands it to
     * the player.
     */
    private volatile boolean ready = false;

    /**
     * Guards the database table: loadData reads it and setRadioList's background thread rewrites
     * it under this same lock, taken after the manager's own (as loadData takes them).
     */
    private Object lock = new Object();


    /**
     * The holder class is initialised on the first getInstance call, and the JVM's class
     * initialisation makes that creation happen once.
     */
    private static class InstanceHolder {
        private static final RadioListManager INSTANCE = new RadioListManager();
    }

    public static RadioListManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private RadioListManager() {
        if (DebugFlags.enabled) {
            System.out.println(Hack.class);
        }
    }

    public synchronized void loadData(boolean updatePlayer) {

        ArrayList<RadioEntry> radios = null;
        long start = System.currentTimeMillis();
        synchronized (lock) {
            // The log records how long this read waited for a save in progress.
            LogUtil.debug("burone8", "initData() wait mLock for " + (System.currentTimeMillis() - start));
            // 总表
            radios = (ArrayList<RadioEntry>) RadioDao.getInstance().queryAll();
        }
        // A stored (non-empty) table wins and resumes at the saved index; the search table's
        // default list is used only when nothing is stored and no list is in memory.
        if (radios != null && !radios.isEmpty()) {
            // The saved index counts the unpadded table, matching what playAndSaveIndex stores; a
            // saved 2 plays the third stored channel, which sits at index 3 after padding.
            playAt(radios, PlayDataPrefs.getPrefs().getBackupLastPlayIndex(), updatePlayer);
        } else {
            // 使用search表数据
            ArrayList<RadioEntry> defaultList = RadioSearchDao.getInstance().findByLocation(1);
            // getRadioList() queries the database again here, and that query just returned an
            // empty table, so this guard only holds back playAt when a list is already in memory.
            if (getRadioList() == null || getRadioList().isEmpty()) {
                playAt(defaultList, 0, updatePlayer);
            }
        }
    }

    public ArrayList<RadioEntry> getRadioList() {
        if (radioList == null) {
            // Loaded as getRadioEntries loads it, with the wrap-around copies the indexes count.
            getRadioEntries();
        }
        return radioList;
    }

    /**
     * 设置新的播放列表
     *
     * @param radios 新的频道列表
     */
    public synchronized void setRadioList(ArrayList<RadioEntry> radios) {

        // Passing the list already held returns at once, which also avoids clearing it before
        // copying it into itself.
        if (radioList == radios) {
            return;
        }

        if (radioList == null) {
            radioList = new ArrayList<RadioEntry>();
        }
        // The list object is kept and refilled, so callers that got it from getRadioList see the
        // new contents.
        radioList.clear();
        radioList.addAll(radios);

        if (radios != null) {
            new Thread(new Runnable() {
                {
                    if (DebugFlags.enabled) {
                        System.out.println(Hack.class);
                    }
                }

                @Override
                public void run() {
                    synchronized (RadioListManager.this) {
                    synchronized (lock) {
                        /**
                         * 更新缓存
                         */
                        RadioDao.getInstance().delete(null, null);

                        // The thread reads radioList when it runs, not when it was started, so the
                        // last save writes the latest list; the manager's lock keeps setRadioList
                        // from refilling it meanwhile.
                        if (radioList.size() > 1) {
                            // Drops the two wrap-around copies before saving: a padded [C, A, B,
                            // C, A] is saved as subList(1, 4) = [A, B, C].
                            ArrayList<RadioEntry> select = new ArrayList<RadioEntry>(radioList.subList(1, radioList.size() - 1));
                            RadioDao.getInstance().insertAll(select);
                        }
                    }
                    }
                }
            }).start();
        }
    }

    /**
     * 当前播放元素index
     *
     * @return
     */
    public synchronized int getCurrentIndex() {
        return AppStatistics.getCurrentIndex();
    }

    /**
     * 更新播放列表中对应id项的name和programName字段
     *
     * @param id          -- 频道id值
     * @param songId      -- 歌曲id值
     * @param name        -- 歌曲名字
     * @param id_datetime
     * @param programName
     */
    public synchronized void updateCurrentInfo(long id, long songId, String name, int id_datetime, String programName) {
        // Only the entry at the current index is touched, and only if its radio id matches, so an
        // update for a channel that is no longer current is dropped.
        if (getCurrentIndex() != -1 && getCurrentEntry() != null) {
            if (id == getCurrentEntry().getRadioId()) {
                getCurrentEntry().setSongId(songId);
                getCurrentEntry().setSongName(name);
                getCurrentEntry().setIdDatetime(id_datetime);
                getCurrentEntry().setProgramName(programName);
            }
        }
    }

    /**
     * 更新播放列表中对应id项的name和programName字段
     *
     * @param id          -- 频道id值
     * @param songId      -- 歌曲id值
     * @param name        -- 歌曲名字
     * @param id_datetime
     * @param programName
     * @param song        -- 当前播放歌曲
     */
    public synchronized void updateCurrentSongInfo(long id, long songId, String name, int id_datetime, String programName, SongEntry song) {
        updateCurrentInfo(id, songId, name, id_datetime, programName);

        if (getCurrentIndex() != -1 && getCurrentEntry() != null) {
            if (id == getCurrentEntry().getRadioId()) {
                getCurrentEntry().setSong(song);
            }
        }
    }

    /**
     * 当前播放到内容
     *
     * @return
     */
    public long getCurrentId() {
        // -1 stands for no current channel.
        return getCurrentIndex() != -1 && getCurrentEntry() != null ? getCurrentEntry().getRadioId() : -1;
    }

    /**
     * 当前播放到频道
     *
     * @return
     */
    public RadioEntry getCurrentEntry() {
        // The index is into the padded list, so 0 and the last position are the wrap-around
        // copies; an index of -1 or past the end gives null.
        return (getRadioList() != null && getCurrentIndex() < getRadioList().size() && getCurrentIndex() >= 0) ? getRadioList().get(getCurrentIndex()) : null;
    }

    /**
     * 当前频道的带地址频道
     *
     * @return
     */
    public RadioEntry getCurrentEntryWithUrl() {

        RadioEntry current = getCurrentEntry();
        if (current == null) {
            return null;
        }
        // buildPlayUrl sets the URL on this same entry object and returns it.
        return buildPlayUrl(current);
    }


    /**
     * 加载url的流
     *
     * @param entry
     * @return
     */
    public RadioEntry buildPlayUrl(RadioEntry entry) {

        if (entry == null) {
            entry = null;
        } else {
            /**
             * 设置播放地址
             */
            if (NetworkUtils.getNetworkName(KGCommonApplication.getContext()).equals("wifi")) {
                entry.setUrl(UrlPrefs.getPrefs().getDnsList()[0] + entry.getRadioId());
            } else {
                entry.setUrl(UrlPrefs.getPrefs().getChannelBaseUrl() + entry.getRadioId());
            }

            /**
             * 添加流量字符串到末尾
             */
            String stream = MessagePrefs.getPrefs().getFlowStream();
            // An explicit low or high quality setting wins; any other setting picks 48 on wifi and
            // 24 otherwise.
            if (stream.equals(QualityConstants.QUALITY_LOW)) {
                entry.setStreamSuffix("/24.m3u8");
            } else if (stream.equals(QualityConstants.QUALITY_HIGH)) {
                entry.setStreamSuffix("/48.m3u8");
            } else if (NetworkUtils.getNetworkName(KGCommonApplication.getContext()).equals("wifi")) {
                entry.setStreamSuffix("/48.m3u8");
            } else {
                entry.setStreamSuffix("/24.m3u8");
            }
        }
        return entry;
    }

    /**
     * 播放器播放的url地址
     *
     * @return
     */
    public synchronized RadioEntry[] getRadioEntries() {
        RadioEntry[] entries = null;
        if (radioList == null) {
            // A loaded list gets the same padding playAt adds: stored [A, B, C] becomes [C, A, B,
            // C] after the first add, then get(1) = A is appended, giving [C, A, B, C, A].
            radioList = (ArrayList<RadioEntry>) RadioDao.getInstance().queryAll();
            if (radioList != null && radioList.size() > 0) {
                radioList.add(0, radioList.get(radioList.size() - 1));
                radioList.add(radioList.get(1));
            }
        }

        if (radioList != null && radioList.size() > 0) {
            entries = new RadioEntry[radioList.size()];

            // If buildPlayUrl throws, the loop stops and the array is returned with the remaining
            // slots null.
            try {
                for (int i = 0; i < entries.length; i++) {
                    entries[i] = buildPlayUrl(radioList.get(i));
                }
            } catch (Exception e) {
            }
        }

        return entries;
    }

    /**
     * @param radios       整个列表
     * @param index        选择播放第几首
     * @param updatePlayer 是否更新播放器列表
     */
    public void playAt(ArrayList<RadioEntry> radios, int index, boolean updatePlayer) {
        // A null or empty list, or an index out of range, leaves the list, the player and the
        // ready flag untouched.
        if (radios != null && index >= 0 && index < radios.size()) {
            setReady(false);

            ArrayList<RadioEntry> result = new ArrayList<RadioEntry>();
            result.add(radios.get(radios.size() - 1));
            result.addAll(radios);
            result.add(radios.get(0));

            setRadioList(result);

            if (updatePlayer) {
                // index + 1 skips the leading copy; choosing A from [A, B, C] plays position 1 of
                // [C, A, B, C, A].
                AppStatistics.setPlayList(getInstance().getRadioEntries(), index + 1);
            }

            setReady(true);
        }
    }

    /**
     * 切换播放的频道
     *
     * @param context
     * @param radios 刷新后的数据列表
     * @param index     播放的频道
     */
    public void playRadio(Context context, ArrayList<RadioEntry> radios, int index) {

        // Playback is restarted unless the player is already playing or buffering the same radio
        // id; in that case only the play page is shown.
        if (!AppStatistics.isPlaying() && !AppStatistics.isBuffering()) {

        } else {
            if (radios.get(index).getRadioId() != AppStatistics.getCurrentRadioId()) {

            } else {
                AppStatistics.showPlayPage();
                return;
            }
        }

        playAt(radios, index, true);

        // 判断网络情况
        if (NetworkUtils.isNetworkAvailable()) {
            // When ViewUtils reports playback blocked, a tip offers to continue and playback
            // starts only from its click; the play page is shown either way.
            if (ViewUtils.isPlaybackBlocked(context)) {
                ViewUtils.showPlaybackBlockedTip(context, "继续播放",
                        new View.OnClickListener() {
                            {
                                if (DebugFlags.enabled) {
                                    System.out.println(Hack.class);
                                }
                            }

                            @Override
                            public void onClick(View v) {
                                playAndSaveIndex();
                            }
                        });
                AppStatistics.showPlayPage();
            } else {
                playAndSaveIndex();
            }
        } else {
            ViewUtils.showNoNetworkToast(context);
            AppStatistics.showPlayPage();
        }
    }

    private void playAndSaveIndex() {
        AppStatistics.play();
        // Subtracting one undoes the padding, so loadData can pass the saved index straight to
        // playAt.
        PlayDataPrefs.getPrefs().setBackupLastPlayIndex(AppStatistics.getCurrentIndex() - 1);
    }

    public boolean isReady() {
        return ready;
    }

    private void setReady(boolean ready) {
        this.ready = ready;
    }
}
