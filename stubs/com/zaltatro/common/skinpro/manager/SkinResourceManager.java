/* Stand-in for the host's skin manager (also SkinColorManager, SkinResourcesManager, skin.SkinColors, skin.SkinColorHelper): one fixed default skin. */
package com.zaltatro.common.skinpro.manager;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.zaltatro.common.skinpro.config.SkinDrawableKeys;
import com.zaltatro.common.skinpro.drawable.SkinBitmapDrawable;
import com.zaltatro.common.skinpro.entity.SkinColorType;

public class SkinResourceManager {

    private static final SkinResourceManager INSTANCE = new SkinResourceManager();
    private Bitmap playPageBackground;

    public static SkinResourceManager getInstance() {
        return INSTANCE;
    }

    public int getColor(SkinColorType type) {
        return type.defaultColor;
    }

    /** Paints a drawable over in the colour, keeping its shape. */
    public ColorFilter getColorFilter(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    /** A new drawable over the skin's bitmap for the key (the default skin's play page: a blue-to-dark gradient). */
    public synchronized Drawable getDrawable(SkinDrawableKeys key) {
        if (playPageBackground == null) {
            playPageBackground = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            paint.setShader(new LinearGradient(0, 0, 0, 640, SkinColorType.HIGHLIGHT.defaultColor,
                    0xFF10243A, Shader.TileMode.CLAMP));
            new Canvas(playPageBackground).drawRect(0, 0, 360, 640, paint);
        }
        return new SkinBitmapDrawable(Resources.getSystem(), playPageBackground);
    }
}
