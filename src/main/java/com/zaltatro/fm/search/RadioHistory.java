package com.zaltatro.fm.search;

import com.zaltatro.fm.prefs.MessagePrefs;

/**
 * Search keywords typed on the all-stations page, kept like SongHistory's but in MessagePrefs
 * search_all_history_string.
 */
public class RadioHistory {
	public static String[] getHistory() {
		return SongHistory.split(MessagePrefs.getPrefs().getSearchAllHistory());
	}

	public static void addHistory(String keyword) {
		// Gets SongHistory's trimming, duplicate removal and MAX_COUNT cap; only the prefs field
		// differs.
		MessagePrefs.getPrefs().setSearchAllHistory(SongHistory.add(getHistory(), keyword));
	}

	public static void clearHistory() {
		// The empty string reads back as an empty array.
		MessagePrefs.getPrefs().setSearchAllHistory("");
	}
}
