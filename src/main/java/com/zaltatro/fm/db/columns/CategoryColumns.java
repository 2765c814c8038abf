/*
 * Holds the content URI for resource.db's category table rows.
 */
package com.zaltatro.fm.db.columns;

import android.net.Uri;

/**
 * resource.db table category (ResourceProvider).
 */
public class CategoryColumns {
    /**
     * The authority is shared by every column class here; only the path, category, picks the
     * table.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.zaltatro.provider/category");
}
