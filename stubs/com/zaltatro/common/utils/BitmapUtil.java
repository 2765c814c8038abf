/* Stand-in for the host's bitmap file helper: decode from and save to a path. */
package com.zaltatro.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {

    /** The decoded file, or null when the path is not a readable image. */
    public static Bitmap decodeFile(String path, BitmapFactory.Options options) {
        return path == null ? null : BitmapFactory.decodeFile(path, options);
    }

    /** False when there is no bitmap or it cannot be written. */
    public static boolean saveToFile(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
        if (bitmap == null) {
            return false;
        }
        File parent = new File(path).getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            return bitmap.compress(format, 90, out);
        } catch (IOException e) {
            return false;
        } finally {
            FileUtil.close(out);
        }
    }
}
