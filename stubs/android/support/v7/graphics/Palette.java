/*
 * Stand-in for the support library's Palette (not served for this build): the most common
 * saturated colour of the bitmap in the vibrant (mid lightness) and dark vibrant ranges.
 */
package android.support.v7.graphics;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.HashMap;
import java.util.Map;

public class Palette {

    public static class Swatch {
        private final int rgb;

        Swatch(int rgb) {
            this.rgb = rgb;
        }

        public int getRgb() {
            return rgb;
        }
    }

    private final Swatch vibrant;
    private final Swatch darkVibrant;

    private Palette(Swatch vibrant, Swatch darkVibrant) {
        this.vibrant = vibrant;
        this.darkVibrant = darkVibrant;
    }

    /**
     * This takes the most frequent 5-bit colour in each range; the support library's Palette
     * instead scores swatches against target lightness, saturation and population.
     */
    public static Palette generate(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int step = Math.max(1, (int) Math.sqrt(w * (long) h / 10000));
        Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
        for (int y = 0; y < h; y += step) {
            for (int x = 0; x < w; x += step) {
                int c = bitmap.getPixel(x, y) & 0xF8F8F8; // 5 bits a channel
                Integer n = counts.get(c);
                counts.put(c, n == null ? 1 : n + 1);
            }
        }
        return new Palette(pick(counts, 0.3f, 0.7f), pick(counts, 0f, 0.45f));
    }

    /** The most frequent colour with saturation of at least 0.35 and lightness in [minL, maxL]. */
    private static Swatch pick(Map<Integer, Integer> counts, float minL, float maxL) {
        int best = -1, bestCount = 0;
        for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
            int c = e.getKey();
            float r = Color.red(c) / 255f, g = Color.green(c) / 255f, b = Color.blue(c) / 255f;
            float max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
            float l = (max + min) / 2, d = max - min;
            float s = d == 0 ? 0 : d / (1 - Math.abs(2 * l - 1));
            if (s >= 0.35f && l >= minL && l <= maxL && e.getValue() > bestCount) {
                best = c;
                bestCount = e.getValue();
            }
        }
        return bestCount == 0 ? null : new Swatch(0xFF000000 | best);
    }

    public Swatch getVibrantSwatch() {
        return vibrant;
    }

    public Swatch getDarkVibrantSwatch() {
        return darkVibrant;
    }
}
