/*
 * Draws an image clipped to a rounded rectangle the size of the view, optionally faded and
 * optionally covered by a default bitmap stretched over it. draw stacks three canvas layers: a
 * white rounded rectangle, a SRC_IN mask layer that keeps only what falls inside it, and an alpha
 * layer that holds the image. onLayout sizes the shared clipRect, the setters change radius,
 * overlay and alpha and then redraw, and each setImage call first makes sure the default bitmap is
 * decoded.
 */
package com.zaltatro.fm.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.resource.fm.FmDrawableRes;
import com.zaltatro.common.base.KGImageView;

public class KGFMRoundImageView extends KGImageView {

	/**
	 * View bounds in local coordinates; empty until the first onLayout.
	 */
	private final RectF clipRect;
	/**
	 * Starts at 2 and is scaled by density in initPaints, so it means 2 dp. setRectAdius takes
	 * pixels and is not scaled.
	 */
	private float cornerRadius;
	private final Paint maskPaint;
	private final Paint fillPaint;
	private final Paint imagePaint;
	private Bitmap defaultBitmap;
	private boolean shadowEnabled;
	/**
	 * Alpha for the image layer: 255 is opaque, and 100 (set by setIsAlpha(true)) is about 39
	 * percent.
	 */
	private int alpha;

	public KGFMRoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (DebugFlags.enabled) {
			System.out.println(Hack.class);
		}
		this.clipRect = new RectF();
		this.cornerRadius = 2.0f;
		this.maskPaint = new Paint();
		this.fillPaint = new Paint();
		this.imagePaint = new Paint();
		this.defaultBitmap = null;
		this.shadowEnabled = false;
		this.alpha = 255;
		initPaints();
	}

	public KGFMRoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.clipRect = new RectF();
		this.cornerRadius = 2.0f;
		this.maskPaint = new Paint();
		this.fillPaint = new Paint();
		this.imagePaint = new Paint();
		this.defaultBitmap = null;
		this.shadowEnabled = false;
		this.alpha = 255;
		initPaints();
	}

	private void initPaints() {
		this.maskPaint.setAntiAlias(true);
		this.maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		this.fillPaint.setAntiAlias(true);
		this.fillPaint.setColor(Color.WHITE);
		// Converts the default radius from dp to pixels; for example, density 3 gives 6 px.
		this.cornerRadius *= getResources().getDisplayMetrics().density;
		loadDefaultBitmap();
	}

	public void setRectAdius(final float rectAdius) {
		this.cornerRadius = rectAdius;
		invalidate();
	}

	public void setIsShadow(final boolean flag) {
		this.shadowEnabled = flag;
		invalidate();
	}

	public void setIsAlpha(final boolean flag) {
		this.alpha = (flag ? 100 : 255);
		invalidate();
	}

	@Override
	protected void onLayout(final boolean changed, final int left,
			final int top, final int right, final int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		final int width = getWidth();
		final int height = getHeight();
		this.clipRect.set(0.0f, 0.0f, width, height);
	}

	@Override
	public void draw(final Canvas canvas) {
		// First layer: the white rounded rectangle, the shape that every later layer is masked to.
		final int saveCount = canvas.saveLayer(this.clipRect, this.fillPaint, Canvas.ALL_SAVE_FLAG);
		canvas.drawRoundRect(this.clipRect, this.cornerRadius,
				this.cornerRadius, this.fillPaint);
		// This layer is composited with SRC_IN when it is popped, so only pixels over the rounded
		// rectangle survive, which gives the round corners.
		canvas.saveLayer(this.clipRect, this.maskPaint, Canvas.ALL_SAVE_FLAG);
		canvas.saveLayerAlpha(this.clipRect, this.alpha, Canvas.ALL_SAVE_FLAG);
		super.draw(canvas);
		// The default bitmap is scaled from its full size onto clipRect, covering the whole image
		// when shadow is on.
		if (this.shadowEnabled && this.defaultBitmap != null
				&& !this.defaultBitmap.isRecycled()) {
			canvas.drawBitmap(this.defaultBitmap, new Rect(0, 0,
					this.defaultBitmap.getWidth(), this.defaultBitmap
							.getHeight()), this.clipRect, this.imagePaint);
		}
		// Pops all three layers, so the alpha and mask layers are composited onto the fill.
		canvas.restoreToCount(saveCount);
	}

	@Override
	public void setImageBitmap(final Bitmap bm) {
		loadDefaultBitmap();
		super.setImageBitmap(bm);
	}

	@Override
	public void setImageResource(final int resId) {
		loadDefaultBitmap();
		super.setImageResource(resId);
	}

	@Override
	public void setImageDrawable(final Drawable drawable) {
		loadDefaultBitmap();
		super.setImageDrawable(drawable);
	}

	private void loadDefaultBitmap() {
		// Decodes lazily, and again if the bitmap was recycled; otherwise the loaded bitmap is
		// reused.
		if (this.defaultBitmap == null || this.defaultBitmap.isRecycled()) {
			this.defaultBitmap = BitmapFactory.decodeResource(getResources(),
					FmDrawableRes.fm_distinguish_default_image_normal);
		}
	}
}
