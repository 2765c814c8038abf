/*
 * Lazily created singleton over a SharedPrefsStore file whose name is the app package name
 * followed by "message". For package "x.y" the file is "x.ymessage". Each accessor reads or writes
 * one fixed key through the base class, and every getter supplies the default that is returned
 * when the key is absent.
 */
package com.zaltatro.fm.prefs;

import android.content.Context;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.fm.framework.component.prefs.SharedPrefsStore;

/**
 * Singleton preferences stored under the package name plus "message".
 */
public class MessagePrefs extends SharedPrefsStore {
    
    
    /**
     * volatile makes the double-checked lock in getPrefs work, so no thread can see a reference to
     * a partly built instance.
     */
    private static volatile MessagePrefs instance = null;

    private MessagePrefs(Context context, String fileName) {
		super(context, fileName);
		if (DebugFlags.enabled) {
			System.out.println(Hack.class);
		}
	}

    /**
     * The outer null check skips locking once the instance exists. The inner check stops two
     * threads that both saw null from each building a store.
     */
    public static MessagePrefs getPrefs() {
        if (instance == null) {
            synchronized (MessagePrefs.class) {
                if (instance == null) {
                    Context context = KGCommonApplication.getContext();
                    String prefName = context.getPackageName() + "message";
                    instance = new MessagePrefs(context, prefName);
                }
            }
        }
        return instance;
    }
    

        public int getBackupVersion(){
            // -1 means no backup version has been stored yet.
            return super.getInt("backup_version", -1);
        }
      
	public void setBackupVersion(int backupversion){
	    super.putInt("backup_version",backupversion);
	}
    
    public void setLastPage(int page){
        super.putInt("last_page",page);
    }

    public boolean isUserProvinceFetched(){
        return super.getBoolean("get_user_province",false);
    }
    
    public void setUserProvinceFetched(boolean value) {
        super.putBoolean("get_user_province",value);
    }

    public void setUserProvince(String value){
        super.putString("user_province",value);
    }

    public String getUserProvince(){
        return super.getString("user_province","");
    }

    public float getLatitude(){
        // Latitude and longitude both read 0 when no location was stored.
        return super.getFloat("latitude", 0);
    }

    public String getLocationAddr(){
        return super.getString("location_addr","");
    }
    
    public float getLongitude(){
        return super.getFloat("longitude", 0);
    }
    
    public String getProvince(){
        // Unlike city and the other strings, a missing province reads as "noprovince" instead of
        // "".
        return super.getString("province","noprovince");
    }

    public String getCity(){
        return super.getString("city","");
    }

    public String getSourceVersion(){
        return super.getString("source_version", "");
    }
    
    public void setSourceVersion(String pathVersion){
        super.putString("source_version", pathVersion);
    }
    
    public String getSessionKey() {
    	return super.getString("session_key", "");
    }
    
    public void setSessionKey(String sessionKey) {
    	super.putString("session_key", sessionKey);
    }
    
    public void setCloudTimestamp(long time) {
        super.putLong("cloud_timestamp", time);
    }

    public String getSearchNearHistory() {
        return super.getString("search_near_history_string", "");
    }
    
    public void setSearchNearHistory(String history) {
        super.putString("search_near_history_string", history);
    }
    
    public String getSearchAllHistory() {
        return super.getString("search_all_history_string", "");
    }
    
    public void setSearchAllHistory(String history) {
        super.putString("search_all_history_string", history);
    }
    
    public void setFlowStream(String value) {
    	super.putString("flow_stream" ,value);
    }
    
    public String getFlowStream() {
    	// Returns "auto_stream" until a value is stored.
    	return super.getString("flow_stream", "auto_stream");
    }
   
    public void setNewUserForKpi(boolean isNew) {
    	super.putBoolean("is_new_user_for_kpi", isNew);
    }
    
    public boolean isNewUserForKpi() {
    	// A user with no stored flag counts as new until setNewUserForKpi(false) is called.
    	return super.getBoolean("is_new_user_for_kpi", true);
    }
}
