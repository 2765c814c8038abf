/* Stand-in for the host app's interface to the FM module (the module implements it in FMMethods; the host calls it). */
package com.zaltatro.common.module.fm;

import android.content.Context;

import com.zaltatro.common.module.fm.model.RadioEntry;

import java.util.ArrayList;

public interface FmModuleApi {
    void reportKpi(int contextVersion, long time, long amount, int timesHit, int timesMissed);

    void reportRealTime(int logType, int httpReqCount, int httpReqTimes, int playLoad);

    void reportPerformance(String url, float costTime, String postParams);

    void resetRequestRadioKey(long channelId);

    void refreshData();

    String getCurSongInfo();

    String getCurProgramName();

    String[] getDNSList();

    String getBackUpChannelUrl();

    void putDataAndPlay(Context app, ArrayList<RadioEntry> entries, int position);

    void initData(boolean loadRecentData);

    RadioEntry getCurPlayRadio();

    RadioEntry[] getChannelList();

    int getCurPlayIndex();

    long insertRecent(RadioEntry channel);

    boolean isCollect(long channelId);

    void setCollect(RadioEntry channel, boolean isCollect, int plistId);

    void init();

    void exit();

    void exitByBackProcess();

    void putLastPlayIndex(int lastPlayIndex);

    boolean UnzipResource();

    String getCurProgramList(long channelId);
}
