/* Stand-in for the host's bitmap decode settings. */
package com.zaltatro.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapConfig {

    /** Fresh decode options: full size, ARGB_8888. */
    public static BitmapFactory.Options getDefault() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return options;
    }
}
