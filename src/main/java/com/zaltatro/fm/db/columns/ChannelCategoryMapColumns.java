/*
 * Holds the single content URI for the channel-to-category mapping rows, reached through path
 * categorychannel.
 */
package com.zaltatro.fm.db.columns;

import android.net.Uri;

/**
 * resource.db table channel_category_map (ResourceProvider).
 */
public class ChannelCategoryMapColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://com.zaltatro.provider/categorychannel");
}
