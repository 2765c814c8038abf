/*
 * Stores text snapshots on disk under CACHE_DIR, one file for each combination of a caller day
 * string, an op number and the calendar date of a timestamp. writeText and readText both build the
 * file name through buildPath, so a read finds a write only when all three inputs match. The class
 * is a lazily built singleton reached through getInstance.
 */
package com.zaltatro.fm.cache;

import android.text.TextUtils;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.common.constant.PathConstants;
import com.zaltatro.common.utils.FileUtil;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileCache {
    public static final String CACHE_DIR = PathConstants.BASE_DIR + "fm_cache/";
    public static FileCache instance = null;

    private FileCache() {
        if (DebugFlags.enabled) {
            System.out.println(Hack.class);
        }
    }

    /**
     * Double-checked: the outer test skips locking once the instance exists, and the inner one
     * stops two racing threads from each building one.
     */
    public static FileCache getInstance() {
        if (instance == null) {
            synchronized (FileCache.class) {
                if (instance == null) {
                    instance = new FileCache();
                }
            }
        }
        return instance;
    }

    public void writeText(String text, long time, String yyyyMMdd, int op) {
        // Null or empty text leaves any existing file untouched.
        if (!TextUtils.isEmpty(text)) {
            String file = buildPath(time, yyyyMMdd, op);
            if (!FileUtil.exists(file)) {
                FileUtil.createFile(file, 0);
            }
            FileUtil.writeBytes(file, text.getBytes());
        }
    }

    public String readText(long time, String yyyyMMdd, int op) {
        String ret = "";
        String path = buildPath(time, yyyyMMdd, op);
        // When readBytes gives null, or decoding fails, the empty string is returned.
        byte[] bytes = FileUtil.readBytes(path);
        if (bytes != null) {
            try {
                ret = new String(bytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public String buildPath(long time, String yyyyMMdd, int op) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd", Locale.CHINA);
        String date = sdf.format(new Date(time));
        StringBuilder sb = new StringBuilder(CACHE_DIR);
        // For op 3 the name is CACHE_DIR + "fm_" + yyyyMMdd + "_3_" + the timestamp's year, month
        // and day joined by underscores.
        sb.append("fm").append("_").append(yyyyMMdd).append("_").append(op).append("_").append(date);
        return sb.toString();
    }
}
