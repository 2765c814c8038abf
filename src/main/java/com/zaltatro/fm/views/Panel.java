package com.zaltatro.fm.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.resource.fm.FmIdRes;

/**
 * Sliding panel: a handle (fm_panelHandle) above a content view (fm_panelContent). Closed, only
 * the handle shows; a tap on the handle opens or closes the content, sliding it up or down.
 */
public class Panel extends LinearLayout {
	/** Told of each open or close the user makes with the handle. */
	public interface OnStatisticListener {
		void onPanelToggled(boolean isOpen);
	}

	private static final int DURATION = 300;
	private View handle;
	private View content;
	/**
	 * Starts open, so the first handle tap closes the content unless setOpen ran before.
	 */
	private boolean open = true;
	private OnStatisticListener statisticListener;

	public Panel(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (DebugFlags.enabled) {
			System.out.println(Hack.class);
		}
		setOrientation(VERTICAL);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		handle = findViewById(FmIdRes.fm_panelHandle);
		content = findViewById(FmIdRes.fm_panelContent);
		if (handle != null) {
			handle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setOpen(!open, true);
					// The listener gets the state after the toggle, so true means the user just
					// opened it.
					if (statisticListener != null) {
						statisticListener.onPanelToggled(open);
					}
				}
			});
		}
	}

	public void setBIStatisticListener(OnStatisticListener listener) {
		this.statisticListener = listener;
	}

	/**
	 * Opens or closes the content; with animate false the change shows at once.
	 */
	public void setOpen(boolean open, boolean animate) {
		// Stored even without content, so handle taps keep toggling from it.
		this.open = open;
		if (content == null) {
			return;
		}
		// Stops a slide still running before the next change starts.
		content.clearAnimation();
		if (open) {
			content.setVisibility(View.VISIBLE);
			if (animate) {
				// Starts one full content height below and slides up into place.
				content.startAnimation(slide(1f, 0f, null));
			}
		} else if (animate && content.getVisibility() == View.VISIBLE) {
			content.startAnimation(slide(0f, 1f, new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// A reopen during the slide sets open again, and the content is then left
					// visible.
					if (!Panel.this.open) {
						content.setVisibility(View.GONE);
					}
				}
			}));
		} else {
			content.setVisibility(View.GONE);
		}
	}

	private Animation slide(float fromY, float toY, Animation.AnimationListener listener) {
		// Y values are fractions of the content's own height: 0 is in place, 1 is one height down.
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, fromY,
				Animation.RELATIVE_TO_SELF, toY);
		animation.setDuration(DURATION);
		animation.setAnimationListener(listener);
		return animation;
	}
}
