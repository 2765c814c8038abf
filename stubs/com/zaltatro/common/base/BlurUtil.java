/* Stand-in for the host's blur helper: a box blur at full size. */
package com.zaltatro.common.base;

import android.content.Context;
import android.graphics.Bitmap;

import com.zaltatro.common.utils.ImageUtils;

public class BlurUtil {

    public static Bitmap blur(Context context, Bitmap src, int radius) {
        return ImageUtils.blur(src, 1f, radius, 1);
    }
}
