/*
 * Holds the content URI, path downloads, through which ContentResolver calls reach this table.
 */
package com.zaltatro.fm.db.columns;

import android.net.Uri;

/**
 * kugoufm.db table Download (KugouFmProvider).
 */
public class DownloadColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://com.zaltatro.provider/downloads");
}
