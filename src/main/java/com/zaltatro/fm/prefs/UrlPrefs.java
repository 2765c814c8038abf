/*
 * Builds channel base URLs from a host array read from ConfigManager when the singleton is built.
 * Play URLs and a space-separated DNS list are stored in a prefs file named the package name plus
 * "url". getPrefs is synchronized, so every call takes the class lock.
 */
package com.zaltatro.fm.prefs;

import android.content.Context;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.common.config.ConfigManager;
import com.zaltatro.common.utils.LogUtil;
import com.zaltatro.fm.app.FmConfigKeys;
import com.zaltatro.fm.framework.component.prefs.SharedPrefsStore;

/**
 * Channel URLs; hosts[0] is the primary host, hosts[1] the backup host.
 */
public class UrlPrefs extends SharedPrefsStore {
	private static UrlPrefs instance = null;
	private final Context context;

	/**
	 * Read once in the constructor. getChannelBaseUrl needs at least one element and
	 * getBackupChannelBaseUrl at least two.
	 */
	private final String[] hosts;

	public UrlPrefs(Context context, String fileName) {
		super(context, fileName);
		if (DebugFlags.enabled) {
			System.out.println(Hack.class);
		}
		this.context = context;
		hosts = ConfigManager.getInstance().getStringArray(FmConfigKeys.CHANNEL_HOSTS);
	}

	public synchronized static UrlPrefs getPrefs() {
		if (instance == null) {
			Context context = KGCommonApplication.getContext();
			String prefName = context.getPackageName() + "url";
			instance = new UrlPrefs(context, prefName);
		}
		return instance;
	}

	public String getChannelBaseUrl() {
		if (LogUtil.isDebugEnabled()) {
			return this.hosts[0] + "/channel3/";
		} else {
			return this.hosts[0] + "/channel3/";
		}
	}
	
    public void setPlayUrl(String playUrl) {
        putString("play_url", playUrl);
    }
	
	public String getBackupChannelBaseUrl() {
		return this.hosts[1] + "/channel3/";
	}

	public void setBackupPlayUrl(String playUrl) {
        putString("backup_play_url", playUrl);
	}

	public void setDnsList(String list) {
		putString("dns_list",list);
	}

	/**
	 * The stored list is split on single spaces, so "a b" gives ["a", "b"]. With no list stored,
	 * the primary base URL is used, giving a one-element array.
	 */
	public String[] getDnsList() {
		String urls = getString("dns_list", getChannelBaseUrl());
		return urls.split(" ");
	}
	
}
