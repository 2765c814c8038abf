package com.zaltatro.fm.db.columns;

import android.net.Uri;

/**
 * kugoufm.db table mychannel: favourites (type 1) and recents (type 2) (KugouFmProvider).
 */
public class MyChannelColumns {
    /**
     * One URI serves both lists; rows are told apart only by type 1 or 2.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.zaltatro.provider/mychannel");
}
