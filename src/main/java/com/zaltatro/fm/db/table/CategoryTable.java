package com.zaltatro.fm.db.table;

import android.net.Uri;

import com.zaltatro.fm.db.columns.LocationColumns;

/**
 * The provinces CategoryDao reads are the rows of resource.db's location table.
 */
public class CategoryTable {
    /**
     * An alias only: province queries read the location table through this name.
     */
    public static final Uri CONTENT_URI = LocationColumns.CONTENT_URI;
}
