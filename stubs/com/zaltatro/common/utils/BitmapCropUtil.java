/* Stand-in for the host's bitmap crop helper. */
package com.zaltatro.common.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class BitmapCropUtil {

    /** A new bitmap holding the part of src at (x, y) of size w x h (callers recycle src). */
    public static Bitmap crop(Bitmap src, int x, int y, int w, int h) {
        Bitmap out = Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(src, -x, -y, null);
        return out;
    }
}
