package com.zaltatro.fm.db.columns;

import android.net.Uri;

/**
 * kugoufm.db table lastplaylist: the last play list (KugouFmProvider).
 */
public class LastPlaylistColumns {
    /**
     * The authority is shared with every other table; only the path selects lastplaylist.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.zaltatro.provider/lastplaylist");
}
