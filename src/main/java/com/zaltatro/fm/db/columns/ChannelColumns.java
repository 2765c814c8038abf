/*
 * Holds the content URI for channel rows; note the provider path is locationchannel, not channel.
 */
package com.zaltatro.fm.db.columns;

import android.net.Uri;

/**
 * resource.db table channel: key/name/location_key/hz/weight (ResourceProvider).
 */
public class ChannelColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://com.zaltatro.provider/locationchannel");
}
