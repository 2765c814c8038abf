/*
 * Holds the content URI, path users, used for ContentResolver access to LoginUser rows.
 */
package com.zaltatro.fm.db.columns;

import android.net.Uri;

/**
 * kugoufm.db table LoginUser (KugouFmProvider).
 */
public class LoginUserColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://com.zaltatro.provider/users");
}
