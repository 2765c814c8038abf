package com.zaltatro.fm.search;

import android.text.TextUtils;

import com.zaltatro.fm.prefs.MessagePrefs;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Search keywords typed on the near page, newest first, at most MAX_COUNT, each kept once. They
 * are stored as one newline-separated string in MessagePrefs (search_near_history_string).
 */
public class SongHistory {
	static final int MAX_COUNT = 10;

	public static String[] getHistory() {
		return split(MessagePrefs.getPrefs().getSearchNearHistory());
	}

	public static void addHistory(String keyword) {
		MessagePrefs.getPrefs().setSearchNearHistory(add(getHistory(), keyword));
	}

	public static void clearHistory() {
		MessagePrefs.getPrefs().setSearchNearHistory("");
	}

	static String[] split(String stored) {
		// Splitting "" would give one empty entry, hence the emptiness check.
		return TextUtils.isEmpty(stored) ? new String[0] : stored.split("\n");
	}

	/** The stored string with keyword moved to (or put at) the front. */
	static String add(String[] history, String keyword) {
		// Newline is the separator, so one inside a keyword would read back as two entries.
		keyword = keyword.replace('\n', ' ').trim();
		ArrayList<String> list = new ArrayList<String>(Arrays.asList(history));
		// Drops an earlier exact copy; an empty keyword adds nothing, but the list is still
		// rewritten and capped.
		list.remove(keyword);
		if (keyword.length() > 0) {
			list.add(0, keyword);
		}
		// Drops the oldest, e.g. ten stored plus a new one loses the eleventh.
		while (list.size() > MAX_COUNT) {
			list.remove(list.size() - 1);
		}
		return TextUtils.join("\n", list);
	}
}
