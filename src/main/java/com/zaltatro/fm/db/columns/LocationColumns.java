package com.zaltatro.fm.db.columns;

import android.net.Uri;

/**
 * resource.db table location: provinces, key/name/index (ResourceProvider).
 */
public class LocationColumns {
    /**
     * CategoryTable.CONTENT_URI reuses this value, so both point at the same table.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.zaltatro.provider/location");
}
