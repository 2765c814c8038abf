/*
 * Draws a centred row of pager dots; each setter invalidates the view, and onDraw lays out count
 * equal slots, marking the one at offset.
 */
package com.zaltatro.fm.nearpage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;

/**
 * A row of count page dots, centred: the dot at the current offset is drawn with the current
 * bitmap, the others with the common one (plain circles when a bitmap is missing).
 */
public class CircleFlowIndicator extends View {
    private Bitmap commonBitmap;
    private Bitmap currentBitmap;
    private int count;
    private int offset;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float spacing;

    public CircleFlowIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (DebugFlags.enabled) {
            System.out.println(Hack.class);
        }
        // Gap between dots, 8dp in pixels; also the minimum slot width and fallback circle
        // diameter.
        spacing = 8 * context.getResources().getDisplayMetrics().density;
    }

    public void setCircleFlowIndicatorCommonBitmap(Bitmap bitmap) {
        commonBitmap = bitmap;
        invalidate();
    }

    public void setCircleFlowIndicatorCurrentBitmap(Bitmap bitmap) {
        currentBitmap = bitmap;
        invalidate();
    }

    public void setCount(int count) {
        this.count = count;
        invalidate();
    }

    /**
     * Not range-checked: an offset outside 0 to count-1 leaves every dot in the common style.
     */
    public void setIndicatorOffset(int position) {
        this.offset = position;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (count <= 0) {
            return;
        }
        // Slot width is the larger side of either bitmap, at least spacing, so both bitmaps fit
        // one slot size.
        float dot = spacing;
        for (Bitmap b : new Bitmap[] { commonBitmap, currentBitmap }) {
            if (b != null) {
                dot = Math.max(dot, Math.max(b.getWidth(), b.getHeight()));
            }
        }
        // Centres the row: count 3, dot 20, spacing 8 give 3*20 + 2*8 = 76 px, so a 200 px view
        // starts at x 62.
        float x = (getWidth() - (count * dot + (count - 1) * spacing)) / 2f;
        float cy = getHeight() / 2f;
        for (int i = 0; i < count; i++, x += dot + spacing) {
            Bitmap b = i == offset ? currentBitmap : commonBitmap;
            if (b != null) {
                // Centres the bitmap within its slot and on the view's vertical middle.
                canvas.drawBitmap(b, x + (dot - b.getWidth()) / 2f, cy - b.getHeight() / 2f, paint);
            } else {
                // Fallback: opaque white marks the current dot, translucent white the rest, radius
                // spacing/2.
                paint.setColor(i == offset ? 0xffffffff : 0x66ffffff);
                canvas.drawCircle(x + dot / 2f, cy, spacing / 2f, paint);
            }
        }
    }
}
