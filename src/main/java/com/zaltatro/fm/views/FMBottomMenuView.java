/*
 * Shows a bottom-menu background as two full-size ImageViews stacked in a FrameLayout, both drawn
 * from fm_bottom_menu_bg. The lower one is tinted with the current skin color at reduced alpha;
 * the upper one is a copy darkened with a multiply filter. applySkinColors rebuilds both whenever
 * updateSkin is called or setSkinColorType changes the color type, and the constructor runs it
 * once with BOTTOM_MENU.
 */
package com.zaltatro.fm.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.common.skinpro.entity.SkinColorType;
import com.zaltatro.common.skinpro.manager.SkinResourceManager;
import com.zaltatro.common.skinpro.widget.SkinUpdatable;
import com.zaltatro.resource.fm.FmColorRes;
import com.zaltatro.resource.fm.FmDrawableRes;

public class FMBottomMenuView extends FrameLayout implements SkinUpdatable {
	private ImageView overlayImage;
	private ImageView backgroundImage;
	private Drawable backgroundDrawable;
	private Drawable overlayDrawable;
	private SkinColorType skinColorType;

	public FMBottomMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (DebugFlags.enabled) {
			System.out.println(Hack.class);
		}
        this.skinColorType = SkinColorType.DEFAULT;
		this.overlayImage = new ImageView(context);
		this.overlayImage.setScaleType(ScaleType.FIT_XY);
		this.backgroundImage = new ImageView(context);
		this.backgroundImage.setScaleType(ScaleType.FIT_XY);
		// The background is added first, so the overlay, added second, draws on top of it.
		addView(this.backgroundImage);
		addView(this.overlayImage);
		setSkinColorType(SkinColorType.BOTTOM_MENU);
	}

	public void updateSkin() {
		applySkinColors();
	}

	public void setSkinColorType(SkinColorType color) {
		this.skinColorType = color;
		applySkinColors();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
	}

	private void applySkinColors() {
		this.backgroundDrawable = getResources().getDrawable(
				FmDrawableRes.fm_bottom_menu_bg);
		if (this.backgroundDrawable != null) {
			// Copying and mutating means the color filter changes only this copy, not other
			// drawables loaded from the same resource.
			this.backgroundDrawable = this.backgroundDrawable.getConstantState().newDrawable().mutate();
			int skinColor = SkinResourceManager.getInstance().getColor(this.skinColorType);
			// Keeps the skin color's RGB but sets alpha to 76 of 255. SRC_IN then paints that
			// color wherever the drawable has pixels, keeping its shape.
			int color = Color.argb(76, Color.red(skinColor), Color.green(skinColor), Color.blue(skinColor));
			this.backgroundDrawable.setColorFilter(color, Mode.SRC_IN);
			this.backgroundImage.setImageDrawable(this.backgroundDrawable);
			// The overlay is a separate mutable copy, so its MULTIPLY filter does not disturb the
			// background's tint.
			this.overlayDrawable = this.backgroundDrawable.getConstantState().newDrawable().mutate();
			this.overlayDrawable.setColorFilter(getResources().getColor(FmColorRes.half_alph_black),Mode.MULTIPLY);
			this.overlayImage.setImageDrawable(this.overlayDrawable);
		}
	}
}
