/*
 * Hands a query straight to the ContentResolver, adding nothing of its own.
 */
package com.zaltatro.fm.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Queries a provider URI through the context's ContentResolver.
 */
public class ContentQuery {
    public static Cursor query(Context context, Uri uri, String[] projection, String selection,
                               String[] selectionArgs, String sortOrder) {
        // The cursor may be null when the provider fails, and the caller must close it.
        return context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
    }
}
