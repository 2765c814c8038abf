/*
 * Implements the FM module API by forwarding each call to FM singletons and helpers: statistics to
 * KpiStatistics, StatsReporter and LogSender, live program data to PollDataManager, URL settings
 * to UrlPrefs, playlists and playback to RadioListManager, recent and favourite channels to
 * RadioListDao and CollectManager, and lifecycle to FmAppController. The statistics and resource
 * calls take their context from KGCommonApplication rather than from the caller. It holds no state
 * of its own.
 */
package com.zaltatro.fm.app;

import android.content.Context;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.fm.data.ChannelInfoLoader;
import com.zaltatro.fm.db.dao.RadioListDao;
import com.zaltatro.fm.mycenter.CollectManager;
import com.zaltatro.fm.play.playback.RadioListManager;
import com.zaltatro.fm.poll.PollDataManager;
import com.zaltatro.fm.prefs.PlayDataPrefs;
import com.zaltatro.fm.prefs.UrlPrefs;
import com.zaltatro.fm.resource.ResourceDbInstaller;
import com.zaltatro.fm.stats.KpiStatistics;
import com.zaltatro.fm.stats.LogSender;
import com.zaltatro.fm.stats.StatsReporter;

import java.util.ArrayList;

public class FMMethods implements
		com.zaltatro.common.module.fm.FmModuleApi {

	public FMMethods() {
		if (DebugFlags.enabled) {
			System.out.println(Hack.class);
		}
	}

	@Override
	public void reportKpi(int contextVersion, long time, long amount,
			int timesHit, int timesMissed) {
		KpiStatistics.getInstance(KGCommonApplication.getContext()).reportKpi(
				contextVersion, time, amount, timesHit, timesMissed);
	}

	@Override
	public void reportRealTime(int logType, int httpReqCount,
			int httpReqTimes, int playLoad) {
		StatsReporter.getInstance(KGCommonApplication.getContext()).report(logType,
				httpReqCount, httpReqTimes, playLoad);
	}

	@Override
	public void reportPerformance(String url, float costTime, String postParams) {
		// postParams is not forwarded; the log carries the url, the cost and the fixed tag "B".
		new LogSender(KGCommonApplication.getContext()).sendLog(url, costTime,
				"B");
	}
	
	@Override
	public void resetRequestRadioKey(long channelId) {
		PollDataManager.getInstance().resetChannelKey(channelId);
	}
	
	@Override
	public void refreshData() {
		PollDataManager.getInstance().requestUpdate();
	}
	
	@Override
	public String getCurSongInfo() {
		return PollDataManager.getInstance().getCurrentSongTitle();
	}
	
	@Override
	public String getCurProgramName() {
		return PollDataManager.getInstance().getCurrentChannelName();
	}

	@Override
	public String[] getDNSList() {
		return UrlPrefs.getPrefs().getDnsList();
	}
	

	@Override
	public String getBackUpChannelUrl() {
		return UrlPrefs.getPrefs().getBackupChannelBaseUrl();
	}

	@Override
	public void putDataAndPlay(Context app, ArrayList<RadioEntry> entries,
			int position) {
		// Uses the context the caller passes, unlike the statistics methods.
		RadioListManager.getInstance().playRadio(app, entries, position);
	}

	@Override
	public void initData(boolean loadRecentData) {
		RadioListManager.getInstance().loadData(loadRecentData);
	}

	@Override
	public RadioEntry getCurPlayRadio() {
		return RadioListManager.getInstance().getCurrentEntry();
	}

	@Override
	public RadioEntry[] getChannelList() {
		return RadioListManager.getInstance().getRadioEntries();
	}

	@Override
	public int getCurPlayIndex() {
		return RadioListManager.getInstance().getCurrentIndex();
	}

	@Override
	public long insertRecent(RadioEntry channel) {
		return RadioListDao.getInstance().saveRecent(channel);
	}

	@Override
	public boolean isCollect(long channelId) {
		return CollectManager.getInstance().isCollect(channelId);
	}

	@Override
	public void setCollect(RadioEntry channel, boolean isCollect,
			int plistId) {
		CollectManager.getInstance().setCollect(channel, isCollect, plistId);
	}

	@Override
	public void init() {
		FmAppController.getInstance().init();
	}

	@Override
	public void exit() {
		FmAppController.getInstance().exit();
	}

	@Override
	public void exitByBackProcess() {
		FmAppController.getInstance().exitByBackProcess();
	}
	
	@Override
	public void putLastPlayIndex(int lastPlayIndex) {
		PlayDataPrefs.getPrefs().setBackupLastPlayIndex(lastPlayIndex);
	}

	@Override
	public boolean UnzipResource() {
		// A new installer is made per call, and its install result is returned.
		return new ResourceDbInstaller(KGCommonApplication.getContext()).install();
	}

	@Override
	public String getCurProgramList(long channelId) {
		// Any exception from the fetch is swallowed, so callers get null for a failure as well as
		// for a null result; a fresh loader is made each call.
		ChannelInfoLoader loader = new ChannelInfoLoader();
		String retStr = null;
		try{
			retStr = loader.fetchChannelInfo(channelId);
		}catch(Exception e){}
		return retStr;
	}
}
