/*
 * Keeps the backed-up last play index in a prefs file named the package name plus
 * "play_data_pref", reading 0 when nothing is stored.
 */
package com.zaltatro.fm.prefs;

import android.content.Context;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.fm.framework.component.prefs.SharedPrefsStore;

public class PlayDataPrefs extends SharedPrefsStore {

    private PlayDataPrefs(Context context, String fileName) {
		super(context, fileName);
		if (DebugFlags.enabled) {
			System.out.println(Hack.class);
		}
	}

	/**
	 * The holder class is initialized on the first getPrefs call. JVM class initialization runs
	 * once and is thread-safe, so creation needs no explicit lock.
	 */
	private static class SingletonHolder {
		private static final PlayDataPrefs instance = new PlayDataPrefs(
				 KGCommonApplication.getContext(),
				 KGCommonApplication.getContext().getPackageName()+"play_data_pref");
	}

	public static PlayDataPrefs getPrefs(){
		return SingletonHolder.instance;
	}
	
	public void setBackupLastPlayIndex(int index) {
    	super.putInt("backup_last_play_index", index);
    }
    
    public int getBackupLastPlayIndex() {
    	return super.getInt("backup_last_play_index", 0);
    }


}
