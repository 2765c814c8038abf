/*
 * Keeps a play/pause icon, an optional buffering animation view and an optional secondary view in
 * step with the player, and turns taps into play or pause requests. Construction calls syncState,
 * which reads AppStatistics once and shows the matching icon. After registerListener, player
 * callbacks post codes 0 to 5 to PlayStateHandler on the main looper. The handler reports each
 * code to the PlayStateCallback, then calls showPlayIcon, showPauseIcon or showBufferingIcon. Each
 * of those swaps the drawable and ends in updateState, which records the state and hides views
 * that no longer apply.
 */
package com.zaltatro.fm.play.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.common.player.callback.RemoteCallbackStub;
import com.zaltatro.common.toast.ToastUtil;
import com.zaltatro.common.utils.NetworkUtils;
import com.zaltatro.fm.app.AppStatistics;
import com.zaltatro.fm.play.PlayStateCallback;
import com.zaltatro.resource.fm.FmStringRes;

public class PlayIconController {
	public static boolean enabled = true;
	/**
	 * @Description: 正在播放状态
	 */
	public static final int PLAYING_STATE = 0x0010003;
	/**
	 * @Description: 暂停状态
	 */
	public static final int PAUSE_STATE = 0x0010002;
	/**
	 * @Description: buffering状态
	 */
	public static final int BUFFERING_STATE = 0x0010004;
	/**
	 * @Description: 播放icon
	 */
	private int playIconRes = 0;
	/**
	 * @Description: 暂停icon
	 */
	private int pauseIconRes = 0;
	/**
	 * @Description: buffering icon
	 */
	private int bufferingIconRes = 0;

	private int extraIconRes = 0;
	/**
	 * @Description: buffering animation
	 */
	private int animResId = 0;
	/**
	 * @Description: Animation 容器
	 */
	private ImageView animView = null;
	/**
	 * @Description: play pause icon 容器
	 */
	private ImageView iconView = null;
	/**
	 * @Description: Activity
	 */
	private Activity activity = null;

	private Interpolator interpolator = null;

	private ImageView secondaryView = null;
	/**
	 * @Description: 播放状态
	 */
	private int state = PAUSE_STATE;

	/**
	 * True while the buffering animation runs on animView; updateState clears it once the state
	 * leaves buffering.
	 */
	private boolean animating = false;

	private final Animation idleAnimation = null;

	private Animation playAnimation = null;
	/**
	 * @Description: 播放状态监听
	 */
	private PlayStateListener playStateListener;
	/**
	 * @Description: 消息
	 */
	private Handler handler;
	/**
	 * @Description: 是否正在监听播放状态
	 */
	private boolean listening = false;

	private PlayStateCallback callback;

	public PlayIconController(ImageView iconView, Activity activity,
			int playIconRes, int pauseIconRes, int bufferingIconRes,
			int extraIconRes, ImageView animView, int animResId,
			ImageView secondaryView, PlayStateCallback listener) {
		if (DebugFlags.enabled) {
			System.out.println(Hack.class);
		}

		init(iconView, activity, playIconRes, pauseIconRes, bufferingIconRes,
				extraIconRes, animView, animResId, secondaryView, null, listener);
	}

	/**
	 * Fields are assigned before syncState because the show methods read the views and icon ids.
	 * The handler is created afterwards, which works because syncState sends no messages.
	 */
	private void init(ImageView iconView, Activity activity, int playIconRes,
			int pauseIconRes, int bufferingIconRes, int extraIconRes,
			ImageView animView, int animResId, ImageView secondaryView,
			Interpolator interploator, PlayStateCallback listener) {
		this.pauseIconRes = pauseIconRes;
		this.playIconRes = playIconRes;
		this.bufferingIconRes = bufferingIconRes;
		this.iconView = iconView;
		this.extraIconRes = extraIconRes;
		this.animResId = animResId;
		this.activity = activity;
		this.animView = animView;
		this.secondaryView = secondaryView;
		this.callback = listener;
		if (interploator != null)
			this.interpolator = interploator;
		else
			this.interpolator = new LinearInterpolator();
		syncState();
		handler = new PlayStateHandler(activity.getMainLooper());
	}

	/**
	 * From pause, a tap shows the buffering icon and asks AppStatistics to play, unless the
	 * network check on the stored activity fails; then only a toast appears and the state stays
	 * paused. The empty buffering case falls through, so a tap while buffering or playing shows
	 * the pause icon and requests pause. The icon changes before the player confirms, and later
	 * callbacks correct it.
	 */
	public void handleClick(Activity activity) {
		switch (state) {
		case PAUSE_STATE:
			if (!NetworkUtils.isNetworkAvailable(this.activity)) {
				ToastUtil.makeText(activity.getApplicationContext(), -1, FmStringRes.fm_network_fail_tip, Toast.LENGTH_SHORT).show();
			} else {
				this.showBufferingIcon();
				AppStatistics.play();
			}
			break;
		case BUFFERING_STATE:

		case PLAYING_STATE:
			this.showPauseIcon();
			AppStatistics.pause();
			break;

		}

	}

	private void updateState(int newState) {
		this.state = newState;
		// The animation is stopped only when leaving buffering, so a repeated buffering update
		// keeps it running.
		if (state != BUFFERING_STATE && animating) {
			if (idleAnimation == null) {
			}
			animView.setVisibility(View.GONE);
			animView.clearAnimation();
			animating = false;
		}
		// The secondary view is left visible only in the playing state; any other state hides it
		// and stops its animation.
		if (secondaryView != null && secondaryView.getVisibility() == View.VISIBLE
				&& state != PLAYING_STATE) {
			secondaryView.setVisibility(View.GONE);
			secondaryView.clearAnimation();
		}
	}

	public void showPlayIcon() {
		iconView.setImageDrawable(activity.getResources().getDrawable(
				playIconRes));
		updateState(PLAYING_STATE);
	}

	public void showPauseIcon() {
		animView.setVisibility(View.GONE);
		try {
			iconView.setImageDrawable(activity.getResources().getDrawable(
					pauseIconRes));
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		updateState(PAUSE_STATE);
	}

	public void showBufferingIcon() {
		// Returns early when already buffering, so the animation is not restarted from its first
		// frame.
		if (state == BUFFERING_STATE) {
			return;
		}
		if (bufferingIconRes != 0) {
			iconView.setImageDrawable(activity.getResources().getDrawable(
					bufferingIconRes));
		} else {
			// With no buffering drawable, the play icon stands in. showPlayIcon sets the state to
			// playing for a moment, and the updateState call below still moves it to buffering.
			this.showPlayIcon();
		}
		if (animResId != 0) {
			// The animation is loaded once and reused. Fill-after keeps its last frame on screen
			// when it ends.
			if (playAnimation == null) {
				playAnimation = AnimationUtils.loadAnimation(activity, animResId);
				playAnimation.setFillAfter(true);
				playAnimation.setFillEnabled(true);
				playAnimation.setInterpolator(interpolator);
			}
			animView.setVisibility(View.VISIBLE);
			animating = true;
			animView.startAnimation(playAnimation);
		}
		updateState(BUFFERING_STATE);
	}

	public void syncState() {
		// Playing is checked first, so it wins if both flags report true; with neither set, the
		// pause icon is shown.
		if (AppStatistics.isPlaying()) {
			this.showPlayIcon();
		} else if (AppStatistics.isBuffering()) {
			this.showBufferingIcon();
		} else {
			this.showPauseIcon();
		}
	}

	/**
	 * @Description: 播放状态监听
	 */
	private class PlayStateListener extends RemoteCallbackStub {
		private PlayStateListener() {
			if (DebugFlags.enabled) {
				System.out.println(Hack.class);
			}
		}

		/**
		 * Each callback only posts a code, and the view work happens on the main looper. The codes
		 * are: 0 buffering, 1 buffering end, 2 play, 3 pause, 4 completion, 5 error.
		 */
		public void onPlay() throws RemoteException {
			handler.sendEmptyMessage(2);
		}

		public void onPause() throws RemoteException {
			handler.sendEmptyMessage(3);
		}

		public void onBuffering() throws RemoteException {
			handler.sendEmptyMessage(0);
		}

		public void onBufferingEnd() throws RemoteException {
			handler.sendEmptyMessage(1);
		}

		public void onError(int what, int extra) throws RemoteException {
			handler.sendEmptyMessage(5);
		}

		public void onCompletion() throws RemoteException {

			handler.sendEmptyMessage(4);
		}
	}

	public void registerListener() {
		// The listening flag makes repeated calls add only one listener; unregisterListener
		// removes the most recent one and resets the flag.
		if (!listening) {
			Log.i("playstate", "addKGKGFmPlayStateListener");
			playStateListener = new PlayStateListener();
			AppStatistics.registerCallback(playStateListener);
		}
		listening = true;
	}

	public void unregisterListener() {
		Log.i("playstate", "removeKGKGFmPlayStateListener");
		AppStatistics.unregisterCallback(playStateListener);
		listening = false;
	}

	class PlayStateHandler extends Handler {
		public PlayStateHandler(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message msg) {
			// The callback receives the raw code before the icon changes. For example,
			// onBufferingEnd sends 1, the callback gets 1, and then the play icon is shown. Codes
			// 1 and 2 both show play, while 3, 4 and 5 all show pause.
			callback.onPlayStateChanged(msg.what);
			switch (msg.what) {
			case 0:

				PlayIconController.this.showBufferingIcon();
				Log.i("playstate", "onbuffering start...");
				break;

			case 1:
				PlayIconController.this.showPlayIcon();
				Log.i("playstate", "onBuffering end...");
				break;
			case 2:
				PlayIconController.this.showPlayIcon();
				Log.i("playstate", "onPlay...");
				break;
			case 3:
				PlayIconController.this.showPauseIcon();
				Log.i("playstate", "onPause...");
				break;
			case 4:
				Log.i("playstate", "onCompletion...");
				PlayIconController.this.showPauseIcon();
				break;
			case 5:
				PlayIconController.this.showPauseIcon();
				Log.i("playstate", "onError...");
				break;
			}
		}
	}
}
