/*
 * Manages the local collection table through RadioListDao: it answers membership and emptiness
 * queries, and adds, removes or wipes rows. Every change broadcasts KG_ACTION_COLLECT_DATA with a
 * collect flag and an operator code, which lets listeners such as CollectFragment decide whether
 * to reload. A single instance, built on first use, holds the application context and a
 * single-thread executor that destroy shuts down.
 */
package com.zaltatro.fm.mycenter;

import android.content.Context;
import android.content.Intent;

import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.common.broadcast.BroadcastHelper;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.fm.db.dao.RadioListDao;
import com.zaltatro.fm.prefs.MessagePrefs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CollectManager {
	/**
	 * volatile, so the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile CollectManager instance;
	private Context mContext;
	private boolean mUserUnauthorized = false;

	private ExecutorService mSingleThreadExecutor;

	private CollectManager(Context context) {
		mSingleThreadExecutor = Executors.newSingleThreadExecutor();
		mContext = context;
	}

	public static CollectManager getInstance() {
		if (instance == null) {
			synchronized (CollectManager.class) {
				if (instance == null) {
					// Uses the application context, so the singleton does not hold on to an
					// activity.
					Context context = KGCommonApplication.getContext().getApplicationContext();
					instance = new CollectManager(context);
				}
			}
		}
		return instance;
	}
	
	/**
	 * Keeps the first time each value appears and the order in which they appear: [3, 1, 3, 2, 1]
	 * becomes [3, 1, 2].
	 */
	protected List<Long> removeDuplicateWithOrder(List<Long> list) {
		Set<Long> set = new HashSet<Long>();
		List<Long> newList = new ArrayList<Long>();
		for (Iterator<Long> iter = list.iterator(); iter.hasNext();) {
			Long element = iter.next();
			if (set.add(element))
				newList.add(element);
		}
		return newList;
	}
	
	/**
	 * Splits into runs of L, with a shorter last run: 5 entries with L 2 give sizes 2, 2 and 1.
	 * Each run is copied into its own ArrayList. L must be positive.
	 */
	private List<List<RadioEntry>> chopList(List<RadioEntry> list, final int L) {
		List<List<RadioEntry>> parts = new ArrayList<List<RadioEntry>>();
		final int N = list.size();
		for (int i = 0; i < N; i += L) {
			parts.add(new ArrayList<RadioEntry>(list.subList(i, Math.min(N, i + L))));
		}
		return parts;
	}

	/**
	 * Broadcasts operator 0 after the wipe, so CollectFragment's receiver reloads and then shows
	 * its empty view.
	 */
	private void deleteLocalCollectData() {
		RadioListDao.getInstance().deleteAll();
		notifyDataChanged(false,0);
	}

	public void resetCollectWhenLogout() {
		deleteLocalCollectData();
		// Also sets the stored cloud timestamp back to 0 along with the local rows.
		MessagePrefs.getPrefs().setCloudTimestamp(0);
	}
	
	/**
	 * Uses the same type = 1 filter as the collection page's query.
	 */
	public boolean isCollectionEmpty(){
	    String where = "type = ?";
	    String[] whereArgs = {String.valueOf(1)};
	    int count = RadioListDao.getInstance().count(where,whereArgs);
	    return count <= 0;
	}

	/**
	 * Checks by id alone, with no type filter.
	 */
	public boolean isCollect(long channelID) {
		if(RadioListDao.getInstance() != null) {
            return RadioListDao.getInstance().exists(channelID);
        }else {
            return false;
        }
	}

	/**
	 * Adding deletes any row with the same radio id before inserting, so collecting again replaces
	 * the row instead of adding a second one. The entry is marked type 1 and given the current
	 * time as its listen time. Removal deletes by id. Both paths broadcast the given operator.
	 */
	public void setCollect(RadioEntry radioInfo, boolean collect, int operator) {
		if (collect) {
            radioInfo.setType(1);
            RadioListDao.getInstance().deleteByKey(radioInfo.getRadioId());
            radioInfo.setListenTime(System.currentTimeMillis());
            RadioListDao.getInstance().insert(radioInfo);

            notifyDataChanged(collect,operator);
		} else {
            RadioListDao.getInstance().deleteByKey(radioInfo.getRadioId());
            notifyDataChanged(collect,operator);
		}
	}

	/**
	 * The operator lets receivers tell which page made the change; CollectFragment skips reloading
	 * for 4.
	 */
	private void notifyDataChanged(boolean collect,int operator) {
		Intent intent = new Intent("KG_ACTION_COLLECT_DATA");
		intent.putExtra("collect", collect);
		intent.putExtra("KG_COLLECT_FROM_WHERE_PAGE", operator);
		BroadcastHelper.sendBroadcast(intent);
	}

	public boolean isUserUnauthorized() {
		return mUserUnauthorized;
	}
	
	/**
	 * Shuts down the executor and sets the unauthorized flag back to false.
	 */
	public void destroy(){
		if(mSingleThreadExecutor != null){
			mSingleThreadExecutor.shutdown();
		}
		mUserUnauthorized = false;
	}

}
