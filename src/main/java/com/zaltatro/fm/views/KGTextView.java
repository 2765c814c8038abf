/*
 * A TextView that paints its text a second time, as an outline and then a fill, over the normal
 * rendering. Colors, stroke width, stroke alpha and the needColorChange flag are read from the
 * KGText styled attributes when the view is built. draw adds the two layers every time, or, when
 * needColorChange is set, only while pressed; onTouchEvent sets pressed on down and clears it on
 * up or cancel.
 */
package com.zaltatro.fm.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.resource.fm.FmStyleRes;

public class KGTextView extends TextView {
	private int strokeWidth;
	private int strokeColor;
	private int fillColor;
	private int strokeAlpha;

	private Paint strokePaint;
	private Paint fillPaint;

	private boolean colorChangeEnabled;
	/**
	 * Set on down and cleared on up or cancel; read by draw.
	 */
	boolean pressed = false;

	public KGTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (DebugFlags.enabled) {
			System.out.println(Hack.class);
		}

		// Defaults when an attribute is absent: black stroke, white fill, width 6 and alpha 77 of
		// 255.
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				FmStyleRes.KGText);

		strokeColor = typedArray.getColor(FmStyleRes.KGText_textStrokeColor,
				Color.BLACK);
		fillColor = typedArray.getColor(FmStyleRes.KGText_textFillColor,
				Color.WHITE);
		strokeWidth = typedArray.getInteger(
				FmStyleRes.KGText_textStrokeWidth, 6);
		strokeAlpha = typedArray.getInteger(
				FmStyleRes.KGText_textStrokeAlpha, 77);
		colorChangeEnabled = typedArray.getBoolean(
				FmStyleRes.KGText_needColorChange, false);

		// Recycled as soon as the values are read; the TypedArray must not be used after this.
		typedArray.recycle();

		// Both paints are built once, here, from the attribute values.
		strokePaint = new Paint();
		strokePaint.setStrokeWidth(strokeWidth);
		strokePaint.setStyle(Style.STROKE);
		strokePaint.setColor(strokeColor);
		strokePaint.setAlpha(strokeAlpha);
		strokePaint.setAntiAlias(true);
		strokePaint.setSubpixelText(true);

		fillPaint = new Paint();
		fillPaint.setStyle(Style.FILL);
		fillPaint.setColor(fillColor);
		fillPaint.setAntiAlias(true);
	}

	@Override
	public void draw(Canvas canvas) {
		// super.draw renders the normal text first, so the outline and fill are painted over it.
		super.draw(canvas);
		if (!colorChangeEnabled) {
			drawTextLayers(canvas);
		} else if (pressed && colorChangeEnabled) {
			drawTextLayers(canvas);
		}
	}

	/**
	 * The stroke is drawn before the fill, so the fill covers the inner half of the stroke and
	 * leaves an outline around each glyph. Both use the current text size and are drawn at x 0 on
	 * the view's baseline.
	 */
	private void drawTextLayers(Canvas canvas) {
		String text = this.getText().toString();
		float textSize = getTextSize();
		strokePaint.setTextSize(textSize);
		canvas.drawText(text, 0, getBaseline(), strokePaint);
		fillPaint.setTextSize(textSize);
		canvas.drawText(text, 0, getBaseline(), fillPaint);
	}

	/**
	 * Always consumes ACTION_DOWN, after TextView has seen it; every other event goes to TextView
	 * after the pressed state is updated.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		boolean toBeHandle = false;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			toBeHandle = true;
			pressed = true;
			// super still receives the down so TextView's own press handling runs, but its return
			// value is ignored.
			super.onTouchEvent(event);
			invalidate();
		}
		if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {
			// Up or cancel clears pressed and redraws, which removes the layers when
			// needColorChange is set.
			pressed = false;
			invalidate();
		}

		if (!toBeHandle) {
			return super.onTouchEvent(event);
		}

		return true;
	}

	public int getStrokeWidth() {
		return strokeWidth;
	}

	public void setStrokeWidth(int strokeWidth) {
		this.strokeWidth = strokeWidth;
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public void setStrokeColor(int strokeColor) {
		this.strokeColor = strokeColor;
	}

	public int getStrokeAlpha() {
		return strokeAlpha;
	}

	public void setStrokeAlpha(int strokeAlpha) {
		this.strokeAlpha = strokeAlpha;
	}

	public int getFillColor() {
		return fillColor;
	}

	public void setFillColor(int fillColor) {
		this.fillColor = fillColor;
	}

}
