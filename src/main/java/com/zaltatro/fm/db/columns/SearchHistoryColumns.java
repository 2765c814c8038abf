/*
 * Holds the content URI, path searchhistory, used for ContentResolver access to search_history
 * rows.
 */
package com.zaltatro.fm.db.columns;

import android.net.Uri;

/**
 * kugoufm.db table search_history (KugouFmProvider).
 */
public class SearchHistoryColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://com.zaltatro.provider/searchhistory");
}
