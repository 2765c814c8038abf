/*
 * Shows one radio channel as a pager page: cover image, name, frequency, program and anchor, plus
 * a play animation that follows the player's state. onCreate reads the arguments set by
 * newInstance and onCreateView finds the views. Only when a valid index arrived does
 * onActivityCreated lay out the page, register a PlayStateCallback with AppStatistics and register
 * a broadcast receiver, and onDestroy undoes both registrations. Player events reach the page as
 * numbered messages and broadcasts, and each handler acts only when this page's radio id equals
 * the one AppStatistics reports as current. The image loader and the lyric flag are static, so all
 * pages share them.
 */
package com.zaltatro.fm.play.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.common.broadcast.BroadcastHelper;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.player.callback.RemoteCallbackStub;
import com.zaltatro.common.utils.DisplayUtil;
import com.zaltatro.common.volley.toolbox.f;
import com.zaltatro.common.volley.toolbox.NetworkImageView;
import com.zaltatro.fm.app.AppStatistics;
import com.zaltatro.fm.cache.DbPaths;
import com.zaltatro.fm.common.FmBaseWorkerFragment;
import com.zaltatro.fm.play.PlayMenuDialog;
import com.zaltatro.fm.poll.PollDataManager;
import com.zaltatro.res.R;

import java.lang.ref.WeakReference;

@SuppressWarnings("deprecation")
public class PlayItemFragment extends FmBaseWorkerFragment implements
		View.OnClickListener {
	private ImageView bgImage = null;
	private NetworkImageView radioImage;
	private ImageView animImage;
	private View animBg;
	private TextView hzText, nameText, programText, anchorText;
	private AnimationDrawable animation;

	private Bitmap logoBitmap;
	private BitmapDrawable defaultLogo;

	private int imageSize;
	private int padding;

	private String programName;

	private PlayStateCallback playStateCallback;
	// 电台
	private RadioEntry entry = null;
	// 播放框
	private PlayMenuDialog menuDialog;

	private int index = -1;
	/**
	 * Static, so every page uses the loader from the latest newInstance call, or the one
	 * loadRadioImage creates when none was given.
	 */
	public static f imageLoader;

	/**
	 * Stores the index and entry in the argument Bundle so the framework can recreate the fragment
	 * with them; the class loader is set so getParcelable can rebuild the RadioEntry.
	 */
	public static PlayItemFragment newInstance(int index, RadioEntry entry,
			f imageLoader) {
		PlayItemFragment fragment = new PlayItemFragment();
		PlayItemFragment.imageLoader = imageLoader;
		Bundle args = new Bundle();
		args.putInt("index", index);
		args.putParcelable("radio", entry);
		args.setClassLoader(RadioEntry.class.getClassLoader());
		fragment.setArguments(args);
		return fragment;
	}

	private final PollDataManager pollManager;
	private final int pageRequestCode = 0x10001;
	private final int pageResultCode = 0x10001;

	public PlayItemFragment() {
		super();
		if (DebugFlags.enabled) {
			System.out.println(Hack.class);
		}
		pollManager = PollDataManager.getInstance();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments index stays -1, which makes onActivityCreated skip the layout and both
		// registrations.
		if (getArguments() != null) {
			index = getArguments().getInt("index");
			entry = getArguments().getParcelable("radio");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View playPageView = inflater.inflate(
				R.layout.fm_item_fragment_play, container, false);
		bindViews(playPageView);

		return playPageView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (getIndex() != -1) {
			applyLayout();

			// Created only here, so a non-null playStateCallback later tells onResume that the
			// page was fully set up.
			playStateCallback = new PlayStateCallback(this);
			AppStatistics.registerCallback(playStateCallback);

			// 注册广播
			registerReceiver();
		}
	}

	private void bindViews(View playPageView) {

		bgImage = (ImageView) playPageView
				.findViewById(R.id.fm_play_radio_img_bg);

		radioImage = (NetworkImageView) playPageView
				.findViewById(R.id.fm_play_radio_img);

		animImage = (ImageView) playPageView
				.findViewById(R.id.fm_play_radio_img_anim);
		animBg = playPageView
				.findViewById(R.id.fm_play_radio_img_anim_bg);

		hzText = (TextView) playPageView.findViewById(R.id.fm_play_radio_hz);

		nameText = (TextView) playPageView
				.findViewById(R.id.fm_play_radio_name);
		programText = (TextView) playPageView
				.findViewById(R.id.fm_play_program_name);

		anchorText = (TextView) playPageView
				.findViewById(R.id.fm_play_page_anchor_tx);
	}

	/**
	 * 应用UI布局
	 */
	private void applyLayout() {

		// imageSize is a third of the first value returned by DbPaths.getScreenSize, less the
		// padding on both sides; if that value is 1080 and dip2px gives 21, the size is 360 - 42 =
		// 318.
		padding = DisplayUtil.dip2px(activity, 7);
		imageSize = (int) (DbPaths.getScreenSize(activity)[0] / 3.0F - padding * 2);

		// 调整封面大小
		RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) radioImage
				.getLayoutParams();
		rl.width = imageSize;
		rl.height = imageSize;
		radioImage.setImageSize(imageSize, imageSize);

		RelativeLayout.LayoutParams bglp = (RelativeLayout.LayoutParams) bgImage
				.getLayoutParams();
		int height = bglp.height;// 和bg一样的大小

		nameText.setText(entry.getName());

		animImage
				.setBackgroundResource(R.drawable.fm_play_channel_play_anim);
		animation = (AnimationDrawable) animImage.getBackground();

		// 动画背景与封面共用同一布局参数
		animBg.setLayoutParams(rl);

		// getLayoutParams returns the same object just handed to animBg, so the margins set below
		// apply to the animation background as well as to the cover.
		rl = (RelativeLayout.LayoutParams) radioImage.getLayoutParams();
		// Every margin is 22 percent of the background's layout height; a height of 500 gives
		// (int) 110.0 = 110.
		int rlValue = (int) (height * 0.22);
		rl.bottomMargin = rlValue;
		rl.rightMargin = rlValue;
		rl.topMargin = rlValue;
		rl.leftMargin = rlValue;

		radioImage.setLayoutParams(rl);

		setProgramName(entry.getProgramName());
		// Runs after setProgramName; setAnchorName hides the anchor line when the program name is
		// empty, the same case that setProgramName replaces with its default label.
		setAnchorName(entry.getProgramCompere(), entry.getProgramName());

		if (!TextUtils.isEmpty(entry.getHz())) {
			hzText.setText("FM" + entry.getHz());
			hzText.setVisibility(View.VISIBLE);
		} else {
			hzText.setVisibility(View.GONE);
		}

		// Loaded before loadRadioImage, which passes it to the image loader along with the cover
		// URL.
		defaultLogo = (BitmapDrawable) getResources().getDrawable(
				R.drawable.fm_item_play_default_logo);
		loadRadioImage();

		// 正在播放，启动动画
		if (AppStatistics.isPlaying() && animation != null) {
			startAnimationDelayed();
		}
	}

	/**
	 * Starts the animation after 500ms only if still playing, and only when the static lyric-showing
	 * flag is false.
	 */
	private void startAnimationDelayed() {
		// The Handler posts to the calling thread's looper; after the 500 ms delay the state is
		// checked again, so a pause or a lyric view that arrives in between keeps the animation
		// from starting.
		new Handler().postDelayed(new Runnable() {
			{
				if (DebugFlags.enabled) {
					System.out.println(Hack.class);
				}
			}

			@Override
			public void run() {
				if (AppStatistics.isPlaying() && animation != null) {
					if (!isLyricShowing()) {
						animation.start();
					}
				}
			}
		}, 500);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

	}

	private void loadRadioImage() {
		// 加载图片
		String mImageUrl = DbPaths.getRadioImageUrl(entry.getRadioId());

		// Does nothing before the views are bound or while the fragment is not attached to an
		// activity.
		if (radioImage != null && isAdded()) {
			if (imageLoader == null) {
				imageLoader = new f(getActivity(), "fm_radio_image");
			}

			radioImage.setImageUrl(mImageUrl, imageLoader);
			radioImage.setImageRound(true);

			imageLoader.a(mImageUrl, radioImage, defaultLogo, imageSize,
					imageSize, imageSize, imageSize, true, 0, 0, 0.0f, 0.0f);
		}
	}

	public void setProgramName(String name) {
		if (programText != null) {
			// An empty name falls back to the default label, which setAnchorName also treats as
			// having no anchor.
			if (TextUtils.isEmpty(name)) {
				name = "直播节目";
			}

			// Only a changed name rewrites the text, so repeated updates for the same program
			// leave the view alone.
			if (!name.equals(programName)) {
				programName = name;
				programText.setText("节目: "
						+ programName);
			}
		}
	}

	public void setAnchorName(String name, String program) {
		if (anchorText != null) {
			// INVISIBLE keeps the line's space in the layout, so the surrounding views do not
			// shift when the anchor hides.
			if (TextUtils.isEmpty(program) || program.equals("直播节目")) {
				anchorText.setVisibility(View.INVISIBLE);
			} else {
				// A program with no compere name still shows the line, with an unknown-anchor
				// label.
				if (TextUtils.isEmpty(name)) {
					anchorText
							.setText("主播：未知");
				} else {
					anchorText.setText("主播：" + name);
				}
				anchorText.setVisibility(View.VISIBLE);
			}
		}
	}

	public RadioEntry getEntry() {
		return entry;
	}

	/**
	 * Replaces the entry only; views already laid out keep the old channel's text and image until
	 * the setters or loadRadioImage run again.
	 */
	public void setEntry(RadioEntry entry) {
		this.entry = entry;
	}

	@Override
	protected void handleWorkerMessage(Message msg) {
		switch (msg.what) {
		case 297:
			Bitmap logo = (Bitmap) msg.obj;
			// A null or recycled bitmap is ignored, so logoBitmap keeps whatever it held before.
			if (logo != null && !logo.isRecycled()) {
				logoBitmap = logo;
			}

			break;

		default:
			break;
		}
	}

	@Override
	protected void dispatchMessage(Message msg) {
		// Codes 2 to 7 come from PlayStateCallback: 2 play, 3 pause, 4 error, 5 buffering, 6
		// completion, 7 buffering end. Only the page whose channel is on air reacts.
		switch (msg.what) {
		case 2:

			// 当前频道
			if (entry != null && AppStatistics.getCurrentRadioId() == entry.getRadioId()) {
				// 更换专辑图片
				loadRadioImage();

				if (animation != null) {
					startAnimationDelayed();
				}
			}

			break;

		case 3:
		case 5:
			// 正在播放
			if (entry != null && AppStatistics.getCurrentRadioId() == entry.getRadioId()) {
				if (animation != null) {
					animation.stop();
				}
			}
			break;

		case 4:
			if (entry != null && AppStatistics.getCurrentRadioId() == entry.getRadioId()) {
				if (animation != null) {
					animation.stop();
				}
			}
			break;

		case 6:
			// 当前频道
			if (entry != null && AppStatistics.getCurrentRadioId() == entry.getRadioId()) {
				if (animation != null) {
					animation.stop();
				}
			}
			break;

		case 7:
			// 当前频道
			if (entry != null && AppStatistics.getCurrentRadioId() == entry.getRadioId()) {
				if (animation != null) {
					startAnimationDelayed();
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// playStateCallback is non-null only after onActivityCreated set the page up, so pages
		// built without an index are left alone; resuming brings the animation in line with the
		// player, which may have changed while the page was hidden.
		if (playStateCallback != null && animation != null) {
			if (AppStatistics.isPlaying()) { // 在播放
				animation.start();
			} else { // 不在播放
				animation.stop();
			}
		}
	}

	public int getIndex() {
		return index;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Undoes both registrations made in onActivityCreated.
		AppStatistics.unregisterCallback(playStateCallback);

		if (playStateReceiver != null) {
			BroadcastHelper.unregisterReceiver(playStateReceiver);
		}

	}

	// 注册播放状态广播
	private void registerReceiver() {
		// The start and stop actions drive the animation of the page showing the current channel;
		// a play-state change closes the menu dialog if one is held.
		IntentFilter filter = new IntentFilter();

		filter.addAction("fm_play_page_start_animition_action");
		filter.addAction("fm_play_page_stop_animition_action");
		filter.addAction("com.zaltatro.android.music.playstatechanged");

		BroadcastHelper.registerReceiver(playStateReceiver, filter);
	}

	// 接收播放状态广播，更新动画
	private BroadcastReceiver playStateReceiver = new BroadcastReceiver() {
		{
			if (DebugFlags.enabled) {
				System.out.println(Hack.class);
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("fm_play_page_start_animition_action".equals(action)) {
				// 当前频道
				if (entry != null && AppStatistics.getCurrentRadioId() == entry.getRadioId()) {

					// A start request still follows the player: if nothing is playing, the
					// animation is stopped instead.
					if (AppStatistics.isPlaying()) {
						animation.start();
					} else {
						animation.stop();
					}
				}

			} else if ("fm_play_page_stop_animition_action".equals(action)) {
				// 当前频道
				if (entry != null && AppStatistics.getCurrentRadioId() == entry.getRadioId()
						&& animation != null) {
					animation.stop();
				}
			} else if ("com.zaltatro.android.music.playstatechanged".equals(action)) {
				// Any play-state change dismisses the held menu dialog, whatever channel this page
				// shows.
				if (menuDialog != null) {
					menuDialog.dismiss();
				}
			}
		}
	};

	/**
	 * Static and holding only a weak reference, so being registered with AppStatistics does not
	 * keep a destroyed page reachable; each callback turns a player event into the numbered
	 * message that dispatchMessage handles, and does nothing once the page has been collected.
	 */
	private static class PlayStateCallback extends RemoteCallbackStub {
		private WeakReference<PlayItemFragment> fragmentRef;

		public PlayStateCallback(PlayItemFragment playFragment) {
			if (DebugFlags.enabled) {
				System.out.println(Hack.class);
			}
			fragmentRef = new WeakReference<PlayItemFragment>(playFragment);
		}

		@Override
		public void onPlay() throws RemoteException {
			PlayItemFragment playFragment = fragmentRef.get();
			if (playFragment != null) {
				playFragment.sendEmptyMessage(2);
			}
		}

		@Override
		public void onPause() throws RemoteException {
			PlayItemFragment playFragment = fragmentRef.get();
			if (playFragment != null) {
				playFragment.sendEmptyMessage(3);
			}
		}

		@Override
		public void onError(int progress, int buffer)
				throws RemoteException {
			PlayItemFragment playFragment = fragmentRef.get();
			if (playFragment != null) {
				playFragment.sendEmptyMessage(4);
			}
		}

		@Override
		public void onBuffering() throws RemoteException {
			PlayItemFragment playFragment = fragmentRef.get();
			if (playFragment != null) {
				playFragment.sendEmptyMessage(5);
			}
		}

		@Override
		public void onCompletion() throws RemoteException {
			PlayItemFragment playFragment = fragmentRef.get();
			if (playFragment != null) {
				playFragment.sendEmptyMessage(6);
			}
		}

		@Override
		public void onBufferingEnd() throws RemoteException {
			PlayItemFragment playFragment = fragmentRef.get();
			if (playFragment != null) {
				playFragment.sendEmptyMessage(7);
			}
		}

	}

	/**
	 * Shared by all pages; startAnimationDelayed checks it through isLyricShowing().
	 */
	public static boolean lyricShowing = false;

	/**
	 * Affects only animations started later through startAnimationDelayed; one already running is
	 * not stopped here, and onResume and the start broadcast do not check it.
	 */
	public static void setLyricShowing(boolean showing) {
		lyricShowing = showing;
	}

	public static boolean isLyricShowing() {
		return lyricShowing;
	}

	public PlayMenuDialog getMenuDialog() {
		return menuDialog;
	}
}
