/*
 * Stand-in for the host's image loader, kept under the obfuscated name the module uses (also
 * called ImageLoader and ImageFetcher): shows the placeholder, then loads the URL over
 * HttpURLConnection on a background thread (memory and disk cached) and shows the picture.
 * c() cancels what is queued, d() pauses, e() resumes, f() releases the memory cache.
 */
package com.zaltatro.common.volley.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.zaltatro.common.utils.FileUtil;
import com.zaltatro.common.utils.ImageUtils;
import com.zaltatro.common.utils.MD5Util;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class f {

    private static final LruCache<String, Bitmap> MEMORY = new LruCache<String, Bitmap>(8 << 20) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "image-loader");
            t.setDaemon(true);
            return t;
        }
    });

    private final Context context;
    private final File diskDir;
    private final Handler main = new Handler(Looper.getMainLooper());
    /** The request each view shows last; an older answer is not shown. */
    private final Map<ImageView, String> wanted = new WeakHashMap<ImageView, String>();
    private boolean paused;
    private int generation;

    public f(Context context, String cacheName) {
        this.context = context.getApplicationContext();
        this.diskDir = new File(this.context.getCacheDir(), cacheName);
    }

    /** Loads url into view with corners of rx, ry and a border of borderWidth px in borderColor. */
    public void a(String url, ImageView view, float rx, float ry, int borderColor, int borderWidth,
            Drawable placeholder) {
        load(url, view, placeholder, 0, 0, false, rx, ry, borderColor, borderWidth);
    }

    /** Loads url into view scaled to width x height, as a circle when round. */
    public void a(String url, ImageView view, BitmapDrawable placeholder, int width, int height,
            int maxWidth, int maxHeight, boolean round, int borderColor, int borderWidth, float rx, float ry) {
        load(url, view, placeholder, Math.min(width, maxWidth), Math.min(height, maxHeight), round, rx, ry,
                borderColor, borderWidth);
    }

    void load(final String url, final ImageView view, Drawable placeholder, final int width, final int height,
            final boolean round, final float rx, final float ry, final int borderColor, final int borderWidth) {
        final String key = url + "|" + width + "x" + height + "|" + round + "|" + rx + "|" + ry + "|"
                + borderColor + "|" + borderWidth;
        synchronized (wanted) {
            wanted.put(view, key);
        }
        Bitmap cached = MEMORY.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        view.setImageDrawable(placeholder);
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return;
        }
        final int gen = generation;
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (f.this) {
                    while (paused && gen == generation) {
                        try {
                            f.this.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    if (gen != generation) {
                        return;
                    }
                }
                Bitmap bitmap = fetch(url);
                if (bitmap == null) {
                    return;
                }
                final Bitmap shaped = shape(bitmap, width, height, round, rx, ry, borderColor, borderWidth);
                MEMORY.put(key, shaped);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (wanted) {
                            if (!key.equals(wanted.get(view))) {
                                return;
                            }
                        }
                        view.setImageBitmap(shaped);
                    }
                });
            }
        });
    }

    /** The picture at url, from the disk cache or the network; null when it cannot be had. */
    private Bitmap fetch(String url) {
        File file = new File(diskDir, new MD5Util().getMd5(url));
        if (!file.exists()) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                if (conn.getResponseCode() != 200) {
                    conn.disconnect();
                    return null;
                }
                byte[] data = FileUtil.readBytes(conn.getInputStream());
                conn.disconnect();
                if (data == null || BitmapFactory.decodeByteArray(data, 0, data.length) == null) {
                    return null;
                }
                diskDir.mkdirs();
                FileUtil.writeBytes(file.getPath(), data);
            } catch (Exception e) {
                return null;
            }
        }
        return BitmapFactory.decodeFile(file.getPath());
    }

    private static Bitmap shape(Bitmap src, int width, int height, boolean round, float rx, float ry,
            int borderColor, int borderWidth) {
        Bitmap b = width > 0 && height > 0 ? ImageUtils.scaleBitmap(src, width, height) : src;
        if (round) {
            rx = ry = Math.min(b.getWidth(), b.getHeight()) / 2f;
        }
        if (rx > 0 || ry > 0) {
            b = ImageUtils.toRoundCorner(b, Math.max(rx, ry));
        }
        if (borderWidth > 0) {
            b = b.isMutable() ? b : b.copy(Bitmap.Config.ARGB_8888, true);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(borderWidth);
            paint.setColor(borderColor);
            float h = borderWidth / 2f;
            new Canvas(b).drawRoundRect(new RectF(h, h, b.getWidth() - h, b.getHeight() - h), rx, ry, paint);
        }
        return b;
    }

    /** Cancels the loads still queued. */
    public synchronized void c() {
        generation++;
        notifyAll();
    }

    /** Pauses loading (while a list flings). */
    public synchronized void d() {
        paused = true;
    }

    /** Resumes loading. */
    public synchronized void e() {
        paused = false;
        notifyAll();
    }

    /** Releases the pictures kept in memory. */
    public void f() {
        c();
        MEMORY.evictAll();
    }
}
