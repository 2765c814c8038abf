/* Stand-in for the host's image helper (also called ImageUtil and GraphicsUtil): scale, round, rotate, blur, theme colours. */
package com.zaltatro.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

public class ImageUtils {

    public enum ColorType {
        /** A colour for buttons and highlights: saturated, neither too dark nor too light. */
        ACCENT
    }

    /** A new bitmap of the given size (callers may recycle src). */
    public static Bitmap scaleBitmap(Bitmap src, int width, int height) {
        if (src.getWidth() == width && src.getHeight() == height) {
            return src.copy(Bitmap.Config.ARGB_8888, true);
        }
        return Bitmap.createScaledBitmap(src, Math.max(1, width), Math.max(1, height), true);
    }

    public static Bitmap toRoundCorner(Bitmap src, float radius) {
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(out).drawRoundRect(new RectF(0, 0, src.getWidth(), src.getHeight()), radius, radius, paint);
        return out;
    }

    public static void rotate(View view, float degrees) {
        view.setRotation(degrees);
    }

    /**
     * A new blurred bitmap the size of src: shrunk by scale, box-blurred passes times with the
     * given radius (at least once, radius at least 1), and grown back.
     */
    public static Bitmap blur(Bitmap src, float scale, int radius, int passes) {
        int w = Math.max(1, Math.round(src.getWidth() * scale));
        int h = Math.max(1, Math.round(src.getHeight() * scale));
        Bitmap small = scaleBitmap(src, w, h);
        int[] px = new int[w * h];
        small.getPixels(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < Math.max(1, passes); i++) {
            boxBlur(px, w, h, Math.max(1, radius), true);
            boxBlur(px, w, h, Math.max(1, radius), false);
        }
        small.setPixels(px, 0, w, 0, 0, w, h);
        if (w == src.getWidth() && h == src.getHeight()) {
            return small;
        }
        Bitmap out = Bitmap.createScaledBitmap(small, src.getWidth(), src.getHeight(), true);
        small.recycle();
        return out;
    }

    /** One running-average pass along rows (horizontal) or columns. */
    private static void boxBlur(int[] px, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w, len = horizontal ? w : h;
        int[] line = new int[len];
        for (int l = 0; l < lines; l++) {
            for (int i = 0; i < len; i++) {
                line[i] = px[horizontal ? l * w + i : i * w + l];
            }
            for (int i = 0; i < len; i++) {
                int a = 0, rr = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - r); k <= Math.min(len - 1, i + r); k++, n++) {
                    int c = line[k];
                    a += c >>> 24; rr += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff;
                }
                px[horizontal ? l * w + i : i * w + l] = Color.argb(a / n, rr / n, g / n, b / n);
            }
        }
    }

    /** The bitmap's average colour, made fit for the given use. */
    public static int extractColor(Bitmap bitmap, ColorType type) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int step = Math.max(1, (int) Math.sqrt(w * (long) h / 4096));
        long r = 0, g = 0, b = 0, n = 0;
        for (int y = 0; y < h; y += step) {
            for (int x = 0; x < w; x += step, n++) {
                int c = bitmap.getPixel(x, y);
                r += Color.red(c); g += Color.green(c); b += Color.blue(c);
            }
        }
        return adjustColor(Color.rgb((int) (r / n), (int) (g / n), (int) (b / n)), type);
    }

    /** For ACCENT: saturation raised to at least 0.5 and brightness kept within 0.5-0.85. */
    public static int adjustColor(int rgb, ColorType type) {
        float[] hsv = new float[3];
        Color.colorToHSV(rgb, hsv);
        hsv[1] = Math.max(hsv[1], 0.5f);
        hsv[2] = Math.min(Math.max(hsv[2], 0.5f), 0.85f);
        return Color.HSVToColor(hsv);
    }

    /** A darker shade of the colour, for pressed states and tinted icons. */
    public static int deriveTintColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
