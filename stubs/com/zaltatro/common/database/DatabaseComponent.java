/* Stand-in for the host app's database component: one database with its own URI paths under the host's authority, opened and served by the host's provider (DatabaseProvider). */
package com.zaltatro.common.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public abstract class DatabaseComponent {
    public abstract boolean open(Context context);

    /** Throws IllegalArgumentException for a URI whose path this component does not own. */
    public abstract String getType(Uri uri);

    public abstract Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder);

    public abstract Uri insert(Uri uri, ContentValues values);

    public abstract int delete(Uri uri, String selection, String[] selectionArgs);

    public abstract int update(Uri uri, ContentValues values, String selection, String[] selectionArgs);
}
