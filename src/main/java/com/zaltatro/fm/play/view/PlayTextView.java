/*
 * Paints its text a second time as an outlined label. After the normal TextView drawing, the text
 * is drawn with a semi-transparent black stroke and then a white fill at the same size and
 * baseline, giving white text with a dark edge.
 */
package com.zaltatro.fm.play.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;

public class PlayTextView extends android.widget.TextView {

	private Paint strokePaint;
	private Paint fillPaint;

	public PlayTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (DebugFlags.enabled) {
			System.out.println(Hack.class);
		}
		strokePaint = new Paint();
		// A width-6 stroke at alpha 0x4D gives a soft outline. It is drawn before the fill, so the
		// fill covers the inner half of the stroke.
		strokePaint.setStrokeWidth(6);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(Color.BLACK);
		strokePaint.setAlpha(0x4D);
		strokePaint.setAntiAlias(true);
		strokePaint.setSubpixelText(true);
		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(Color.WHITE);
		fillPaint.setAntiAlias(true);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		String text = getText().toString();
		float textSize = getTextSize();
		// The size is copied on every draw, so later setTextSize calls take effect. The text is
		// placed at x 0, the view's left edge, on the view's own baseline.
		strokePaint.setTextSize(textSize);
		canvas.drawText(text, 0, getBaseline(), strokePaint);
		fillPaint.setTextSize(textSize);
		canvas.drawText(text, 0, getBaseline(), fillPaint);
	}

}
