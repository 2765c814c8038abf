/*
 * Runs the radio play page: a pager of station pages with placeholder pages at both ends for
 * wrap-around, play/previous/next buttons, a song-recognition panel, and collect, share, download,
 * lyric and quality actions. PlayStateReceiver turns app broadcasts into view updates. A worker
 * HandlerThread does the slow work (blurring the skin background, picking a theme colour, querying
 * favourite state) and posts results to MainHandler, which applies them on the main thread.
 * onPageSelected uses scrollSource to decide whether a page change must also move playback. The
 * handlers exist only from onActivityCreated on, after onViewCreated has bound the views.
 */
package com.zaltatro.fm.play;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.graphics.Palette;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zaltatro.common.app.KGCommonApplication;
import com.zaltatro.common.base.AbsFrameworkFragment;
import com.zaltatro.common.base.BlurUtil;
import com.zaltatro.common.base.PageFeatures;
import com.zaltatro.common.broadcast.BroadcastHelper;
import com.zaltatro.common.constant.PathConstants;
import com.zaltatro.common.environment.EnvironmentManager;
import com.zaltatro.common.module.fm.BaseApplication;
import com.zaltatro.common.module.fm.FmSongHelper;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.module.fm.model.SongEntry;
import com.zaltatro.common.service.util.ServiceHelper;
import com.zaltatro.common.skinpro.config.SkinDrawableKeys;
import com.zaltatro.common.skinpro.drawable.SkinBitmapDrawable;
import com.zaltatro.common.skinpro.manager.SkinResourceManager;
import com.zaltatro.common.statistics.trace.StatisticsKey;
import com.zaltatro.common.statistics.trace.event.StatEvent;
import com.zaltatro.common.utils.BitmapCropUtil;
import com.zaltatro.common.utils.ImageUtils;
import com.zaltatro.common.utils.LogUtil;
import com.zaltatro.common.utils.NetworkUtils;
import com.zaltatro.common.utils.PrefsUtil;
import com.zaltatro.common.utils.ViewUtils;
import com.zaltatro.common.volley.toolbox.f;
import com.zaltatro.common.widget.CircleButton;
import com.zaltatro.common.widget.KGTransImageButton;
import com.zaltatro.fanxing.event.ActionEvent;
import com.zaltatro.fm.app.AppStatistics;
import com.zaltatro.fm.cache.DbPaths;
import com.zaltatro.fm.mycenter.CollectManager;
import com.zaltatro.fm.play.adapter.FmPlayAdapter;
import com.zaltatro.fm.play.adapter.PlayAdater;
import com.zaltatro.fm.play.adapter.PlayIconController;
import com.zaltatro.fm.play.adapter.PlayItemFragment;
import com.zaltatro.fm.play.playback.RadioListManager;
import com.zaltatro.fm.play.view.PlayViewPager;
import com.zaltatro.fm.poll.PollDataManager;
import com.zaltatro.fm.prefs.MessagePrefs;
import com.zaltatro.fm.prefs.QualityConstants;
import com.zaltatro.fm.program.ProgramPopupDialog;
import com.zaltatro.fm.share.RadioShareTask;
import com.zaltatro.fm.stats.KpiStatistics;
import com.zaltatro.fm.views.FmCoolConfirmDialog;
import com.zaltatro.fm.views.Panel;
import com.zaltatro.resource.fm.FmAnimRes;
import com.zaltatro.resource.fm.FmColorRes;
import com.zaltatro.resource.fm.FmDimenRes;
import com.zaltatro.resource.fm.FmDrawableRes;
import com.zaltatro.resource.fm.FmFractionRes;
import com.zaltatro.resource.fm.FmIdRes;
import com.zaltatro.resource.fm.FmLayoutRes;
import com.zaltatro.resource.fm.FmStringRes;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class FmPlayFragment extends AbsFrameworkFragment implements
		OnPageChangeListener, OnClickListener, OnTouchListener, PageFeatures {

	/**
	 * Supplies one PlayItemFragment per page; its count becomes pageCount and is refreshed when
	 * the init broadcast reloads the entries.
	 */
	private PlayAdater pagerAdapter = null;

	/**
	 * Static, so every instance and every dialog shares one blurred background. Worker message 4
	 * and main message 4 write it, and onDestroy recycles and clears it.
	 */
	public static Bitmap blurredBitmap;

	private PlayViewPager viewPager = null;
	private ViewGroup pageRoot = null;
	private CircleButton playImageButton = null;
	private CircleButton prevButton, nextButton;
	private PlayIconController playAnimController = null;

	/**
	 * Shared singleton whose requestUpdate is called on a play tap, on recognition taps and by
	 * worker message 5, which is rescheduled 15 s ahead.
	 */
	private final PollDataManager pollManager = PollDataManager.getInstance();

	private final RadioListManager playManager = RadioListManager.getInstance();
	/**
	 * Read from the activity intent's "play" extra; here it is only logged.
	 */
	private boolean autoPlay = false;

	private PlayStateReceiver receiver = null;
	private FmPlayAdapter playerController = null;

	/**
	 * Starts empty, and setTitleText never stores an empty title, so the first call always writes
	 * the title view.
	 */
	private String currentTitle = "";
	private TextView titleText;
	private ViewGroup titleBar = null;
	/**
	 * Favourite state of the current song; worker message 3 writes it on the worker thread, and
	 * the favourite tap and the poll broadcast write it on the main thread.
	 */
	private boolean isCollected = false;
	/**
	 * Whether the last matching poll broadcast carried a song name; it chooses the recognition
	 * statistics key and whether a failed poll auto-hides the panel.
	 */
	private boolean distinguishSucceeded = false;
	private KGTransImageButton shareButton;

	private View controlPane; // 底部控制面板
	private View miniTitleShadow;
	private View lyricMiniShadow;
	/**
	 * Index 0 backs miniTitleShadow and index 1 backs lyricMiniShadow; buildGradientDrawables must
	 * run before applyThemeColors reads them.
	 */
	private Drawable[] gradientDrawables;

	private View collectView;
	private ImageView hasCollectIcon;
	private ImageView noCollectIcon;

	/**
	 * Stays 0 until worker message 4 derives it from the blurred background; tintColor is derived
	 * from it in the same step.
	 */
	private int themeColor = 0;
	private int tintColor = 0;

	/**
	 * Kept so the more button can reopen the same dialog while the page still shows the radio id
	 * stored in lastRadioId.
	 */
	private ProgramPopupDialog programDialog;

	/**
	 * Indexed by the "radio_fm_class_selected_position" preference to build a download's source
	 * label; an index of -1 or 15 and above falls back to "未知".
	 */
	private String[] categoryNames = new String[] { "热播榜", "附近", "最近", "收藏",
			"音乐", "新闻", "娱乐", "情感", "生活", "网络", "交通", "财经", "外语", "体育", "方言" };

	private KGTransImageButton bottomPlayBackButton;
	private KGTransImageButton bottomDownloadButton;
	private KGTransImageButton bottomShareButton;
	/**
	 * Created by the menu key; dismissed on back and in onDestroy.
	 */
	private PlayMenuDialog menuDialog;
	private long lastRadioId;

	/**
	 * Page index the fragment treats as current. It stays at the old value while a wrap jump is
	 * pending, and onFragmentResume reloads it from the player's index.
	 */
	private volatile int currentPosition = 0;

	private ImageButton titleBackButton;

	/**
	 * Includes the two placeholder pages, so real stations occupy 1 to pageCount - 2; a count of 3
	 * means a single station, and scrolling and the prev/next buttons are then turned off.
	 */
	private int pageCount;
	private Drawable queueBackDrawable;

	/**
	 * Both handlers are created in onActivityCreated; the worker one runs on workerThread, which
	 * onDestroy stops by quitting its looper.
	 */
	private MainHandler mainHandler; // run on main thread
	private WorkerHandler workerHandler; // run on work thread
	protected HandlerThread workerThread;

	private RelativeLayout songInfoLayout; // 歌曲信息
	private RelativeLayout songOperateLayout; // 歌曲操作面板，上部
	private RelativeLayout recognizeLayout; // 重新识别面板，下部
	private RelativeLayout recognizeChildLayout; // 重新识别按钮区域
	private TextView recognizeText, recognizeEntry, songNameText,
			songDistinguishText;
	private ImageButton downloadButton, favoriteButton, lyricButton;
	private LinearLayout downloadLayout;
	private LinearLayout distinguishLoading, recognizeLoading;

	private ImageView singerImage;

	/**
	 * Set in onPageSelected when a swipe lands on a placeholder, and cleared again before that
	 * call returns, so it only stops that one call from moving currentPosition.
	 */
	private boolean pendingSkip = false;
	private ImageView moreButton;
	/**
	 * Tells onPageSelected why the page moved: 1 refresh broadcast, 2 prev/next button, 3 gesture
	 * (the default that onPageScrolled restores), 4 init broadcast, 5 delayed wrap jump.
	 */
	private int scrollSource = 0;

	private AudioManager audioManager;
	private Panel distinguishPanel; // 识别面板总体布局
	private Button panelHandle; // 识别面板控制
	private ImageView playingAnimView;
	private View panelContent;
	/**
	 * Play-toggle (500 ms), quality-title and bottom-share (1000 ms) taps all share this
	 * timestamp, so a tap on one can block another for up to a second.
	 */
	private long lastActionTime = 0L;
	/**
	 * Shared by the collect, more and share buttons, so any one of them blocks the other two for
	 * one second.
	 */
	private long lastCollectClickTime = 0L;
	private long lastPageSwitchTime = 0L;
	private long lastRecognizeTime = 0L;
	private long lastRecognizeEntryTime = 0L;
	/**
	 * Set by a recognition tap; the next poll broadcast for the current station shows a success or
	 * failure toast and clears it.
	 */
	private boolean userRecognizing = false;
	private final boolean enabled = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		audioManager = (AudioManager) getActivity().getSystemService(
				Context.AUDIO_SERVICE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Stays null if inflating the layout fails, and onViewCreated then binds nothing.
		View main = null;

		// A missing field in the generated resource classes throws NoSuchFieldError; it is
		// printed, and the view returns without some of its references or its skin background.
		try {
			main = inflater.inflate(FmLayoutRes.fm_fragment_play, container,
					false);
			backgroundView = main
					.findViewById(FmIdRes.fm_play_pager_background);
			miniTitleShadow = main
					.findViewById(FmIdRes.player_mini_title_shadow);
			lyricMiniShadow = main
					.findViewById(FmIdRes.player_lyric_mini_shadow);
			backgroundView.setBackgroundDrawable(SkinResourceManager.getInstance().getDrawable(
					SkinDrawableKeys.PLAY_PAGE_BACKGROUND));
		} catch (NoSuchFieldError err) {
			err.printStackTrace();
		}

		return main;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Order matters: the receiver is registered first, bindViews sets the pager and buttons,
		// and initPager then relies on those fields.
		if (view != null) {
			registerReceiver();
			bindViews(view);
			initPager(view);
			ViewUtils.adjustTitleBar(titleBar, getActivity(), (int) getResources()
					.getDimension(FmDimenRes.fm_player_title_bar_height), 0, 0, 0, 0);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (getView() != null) {
			// The handlers are created only here, after onViewCreated, so the callbacks that
			// initPager installs must not fire before this point.
			mainHandler = new MainHandler(this);
			workerThread = new HandlerThread("activity worker:"
					+ getClass().getSimpleName());
			workerThread.start();
			workerHandler = new WorkerHandler(workerThread.getLooper(), this);

			// Worker message 1 reads the current station off the main thread and posts message
			// 277, which sets the title and the collect icon.
			workerHandler.sendEmptyMessage(1);
			queueBackDrawable = getResources().getDrawable(
					FmDrawableRes.bg_player_queue_back);

			EventBus.getDefault().post(new ActionEvent(276));
		}
	}

	@Override
	public void onSlideCallback(boolean toLeft) {
		// Only a slide to the left posts the event with code 275.
		super.onSlideCallback(toLeft);
		if (toLeft) {
			EventBus.getDefault().post(new ActionEvent(275));
		}
	}

	public void setTitleText(String text) {
		// A null or empty name falls back to the default live-radio title, and the view is written
		// only when the text changes.
		if (TextUtils.isEmpty(text)) {
			text = "直播电台";
		}

		if (!this.currentTitle.equals(text)) {
			this.currentTitle = text;
			titleText.setText(currentTitle);
		}
	}

	/**
	 * 
	 * initial receiver
	 */
	private void registerReceiver() {
		// Captures the "play" extra; the receiver is built and registered only once, guarded by
		// the null check, and onDestroy unregisters it.
		final Intent intent = getActivity().getIntent();
		autoPlay = intent.getBooleanExtra("play", false);

		if (null == receiver) {
			receiver = new PlayStateReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.kugou.fm.poll.newdatas");
			filter.addAction("android.kugou.fm.playdata.complete.refresh");
			filter.addAction("android.kugou.fm.quality.stream.change");
			filter.addAction("android.kugou.fm.playdata.complete.init");

			filter.addAction("com.zaltatro.fm.show.cntroll.pane");
			filter.addAction("com.zaltatro.fm.hide.cntroll.pane");

			filter.addAction("android.kugou.fm.msg.update.fav.btn");
			filter.addAction("android.kugou.fm.msg.update.favd.btn");
			filter.addAction("android.kugou.fm.msg.update.singer.img");
			filter.addAction("com.zaltatro.android.update_fav_btn_state");
			filter.addAction("com.zaltatro.android.cloud_music_delete_success");
			filter.addAction("KG_ACTION_COLLECT_DATA");

			// The filter covers poll data, playback refresh and init, stream quality, control-pane
			// visibility, favourite icon, singer image, cloud delete and collect actions; each is
			// handled in PlayStateReceiver.onReceive.
			BroadcastHelper.registerReceiver(receiver, filter);
		}
	}

	/**
	 * Binds only the views that initPager needs first; the rest are looked up in initPager.
	 */
	private void bindViews(View view) {
		viewPager = (PlayViewPager) view.findViewById(FmIdRes.fm_view_pager);
		pageRoot = (ViewGroup) view.findViewById(FmIdRes.fm_play_pager_root);
		playImageButton = (CircleButton) view
				.findViewById(FmIdRes.fm_play_img_id);
		prevButton = (CircleButton) view.findViewById(FmIdRes.fm_play_prev);
		nextButton = (CircleButton) view.findViewById(FmIdRes.fm_play_next);
	}

	/**
	 * 
	 * initial pager
	 * 
	 */
	private void initPager(View view) {
		imageLoader = new f(getActivity(), "fm_radio_image"); // cache
																		// key
		pagerAdapter = new PlayAdater(getChildFragmentManager(), getActivity(),
				imageLoader);
		pagerAdapter.setEntries(AppStatistics.getEntries());
		// Taken before the pager is attached, so the single-station check below sees the adapter's
		// full count including placeholders.
		pageCount = pagerAdapter.getCount();
		// Seeded from the player's index so the first onPageSelected compares against the page
		// that is actually playing.
		currentPosition = RadioListManager.getInstance().getCurrentIndex();
		viewPager.setAdapter(pagerAdapter);
		// Keeps two pages on each side alive, so neighbouring station pages stay ready for a
		// swipe.
		viewPager.setOffscreenPageLimit(2);
		viewPager
				.setPageMargin(getResources().getDimensionPixelSize(
						FmDimenRes.fm_page_margin));
		// Opens without animation on the player's current index, which lies in the real range 1 to
		// pageCount - 2.
		viewPager.setCurrentItem(playManager.getCurrentIndex(), false);
		viewPager.setCanScroll(true);

		viewPager.setOnPageChangeListener(this);
		// The root forwards its touches to the pager in onTouch, so swipes outside the pager's
		// bounds still page.
		pageRoot.setOnTouchListener(this);

		playImageButton.setOnClickListener(this);

		titleBackButton = (ImageButton) view
				.findViewById(FmIdRes.fm_play_title_back_image);
		if (titleBackButton != null) {
			titleBackButton.setOnClickListener(this);
		}

		// 播放动画
		playingAnimView = (ImageView) view.findViewById(FmIdRes.fm_playing_anim);
		// The callback ties polling to play state: state 2 replaces any pending worker message 5
		// with one due in 15 s, and any other state cancels it.
		playAnimController = new PlayIconController(playImageButton,
				getActivity(), FmDrawableRes.fm_player_pause, FmDrawableRes.fm_player_play,
				0, 0, (ImageView) view.findViewById(FmIdRes.fm_loading),
				FmAnimRes.fm_play_page_loading_rotate, playingAnimView,
				new PlayStateCallback() {

					@Override
					public void onPlayStateChanged(int state) {
						if (state == 2) {
							workerHandler.removeMessages(5);
							workerHandler.sendEmptyMessageDelayed(5, 15000);
						} else {
							workerHandler.removeMessages(5);
						}
					}

				});

		titleBar = (ViewGroup) view.findViewById(FmIdRes.fm_common_title_bar);
		playerController = new FmPlayAdapter(getActivity(), titleBar);

		if (autoPlay) {
			Log.i("playfragment", "set auto play");
		}

		// Three pages means one real station between two placeholders, so paging and the prev/next
		// buttons are turned off.
		if (pageCount == 3) {
			viewPager.setCanScroll(false);
			prevButton.setVisibility(View.INVISIBLE);
			nextButton.setVisibility(View.INVISIBLE);
		}

		prevButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);


		
		titleText = (TextView) titleBar.findViewById(FmIdRes.fm_common_title_txt);

		distinguishPanel = (Panel) view.findViewById(FmIdRes.fm_distinguishSong);
		panelHandle = (Button) view.findViewById(FmIdRes.fm_panelHandle);
		songDistinguishText = (TextView) view
				.findViewById(FmIdRes.fm_play_song_distinguish);
		songNameText = (TextView) view.findViewById(FmIdRes.fm_play_song_name);
		panelContent = view.findViewById(FmIdRes.fm_panelContent);
		
		downloadButton = (ImageButton) view.findViewById(FmIdRes.fm_download);
		favoriteButton = (ImageButton) view.findViewById(FmIdRes.fm_favorite);
		lyricButton = (ImageButton) view.findViewById(FmIdRes.fm_lyric);

		recognizeText = (TextView) view.findViewById(FmIdRes.fm_re_distinguish);
		recognizeChildLayout = (RelativeLayout) view.findViewById(FmIdRes.fm_re_distinguish_child_layout);
		
		recognizeEntry = (TextView) view
				.findViewById(FmIdRes.fm_re_distinguish_entry);

		songInfoLayout = (RelativeLayout) view
				.findViewById(FmIdRes.fm_distinguish_song_info);
		songOperateLayout = (RelativeLayout) view
				.findViewById(FmIdRes.fm_play_song_operate);
		recognizeLayout = (RelativeLayout) view
				.findViewById(FmIdRes.fm_re_distinguish_layout);
		singerImage = (ImageView) view.findViewById(FmIdRes.fm_play_song_singer);

		distinguishLoading = (LinearLayout) view
				.findViewById(FmIdRes.fm_distinguish_loading);
		recognizeLoading = (LinearLayout) view
				.findViewById(FmIdRes.fm_re_distinguish_loading);
		moreButton = (ImageView) view.findViewById(FmIdRes.fm_play_more);

		downloadLayout = (LinearLayout) view
				.findViewById(FmIdRes.fm_download_layout);

		panelContent.setOnClickListener(this);
		panelContent.setClickable(true);
		moreButton.setOnClickListener(this);

		// The recognition panel starts closed; the layout listener below, or a poll broadcast,
		// opens it once a song is known.
		distinguishPanel.setOpen(false, true);
		downloadButton.setOnClickListener(this);
		favoriteButton.setOnClickListener(this);
		lyricButton.setOnClickListener(this);
		downloadLayout.setOnClickListener(this);
		recognizeText.setOnClickListener(this);
		recognizeChildLayout.setOnClickListener(this);
		recognizeEntry.setOnClickListener(this);
		songInfoLayout.setOnClickListener(this);

		addIgnoredView(distinguishPanel);

		// Arms one automatic panel opening: the poll receiver clears the flag after scheduling
		// showPanelRunnable, and onPageSelected sets it again.
		BaseApplication.getInstance().putValue(QualityConstants.KEY_PANEL_AUTO_OPEN, true);

		this.shareButton = (KGTransImageButton) view
				.findViewById(FmIdRes.fm_play_page_share_btn);
		shareButton.setOnClickListener(this);

		collectView = view.findViewById(FmIdRes.fm_play_collect);
		collectView.setOnClickListener(this);
		hasCollectIcon = (ImageView) view
				.findViewById(FmIdRes.fm_play_has_collect_icon);
		noCollectIcon = (ImageView) view
				.findViewById(FmIdRes.fm_play_no_collect_icon);

		// 底部控制面板可隐藏的部分
		controlPane = view.findViewById(FmIdRes.fm_play_controll_pane);
		extraControlPane = view
				.findViewById(FmIdRes.fm_play_extra_controll_pane);


		distinguishPanel.setBIStatisticListener(new Panel.OnStatisticListener() {

			@Override
			public void onPanelToggled(boolean isOpen) {
				if (isOpen) {
					// 歌名底栏展开
					ServiceHelper.sendStatistics(new StatEvent(getActivity(),
							StatisticsKey.PLAY_PANEL_EXPAND));
				} else {
					// 歌名底栏收起
					ServiceHelper.sendStatistics(new StatEvent(getActivity(),
							StatisticsKey.PLAY_PANEL_COLLAPSE));
				}
			}
		});

		// Must be bound before updateQualityTitle writes to it.
		customTitleText = (TextView) view
				.findViewById(FmIdRes.fm_play_page_custom_title_bar_title);
		customTitleText.setOnClickListener(this);
		updateQualityTitle();

		// Colour extraction needs a sized background, so the listener waits for a non-zero width
		// and height and removes itself after that first pass.
		ViewTreeObserver vto = backgroundView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// 背景有尺寸后才能取色
				if (backgroundView.getHeight() > 0
						&& backgroundView.getWidth() > 0) {

					// Worker message 4 blurs the background, derives the theme colour, then
					// rebuilds the gradients and tints the buttons.
					workerHandler.sendEmptyMessage(4);
					// Opens the panel straight away if the station already carries a recognised
					// song name.
					if (playManager.getCurrentEntry() != null) {
						SongEntry song = playManager.getCurrentEntry().getSong();
						if (song != null && !TextUtils.isEmpty(song.getSongName())) {
							distinguishPanel.setOpen(true, false);
						}
					}

					backgroundView.getViewTreeObserver()
							.removeGlobalOnLayoutListener(this);
				}
			}
		});

		bottomPlayBackButton = (KGTransImageButton) view
				.findViewById(FmIdRes.fm_play_bottom_menu_play_back_btn);

		bottomDownloadButton = (KGTransImageButton) view
				.findViewById(FmIdRes.fm_play_bottom_menu_download_btn);

		bottomShareButton = (KGTransImageButton) view
				.findViewById(FmIdRes.fm_play_bottom_menu_share_btn);

		bottomPlayBackButton.setOnClickListener(this);
		bottomDownloadButton.setOnClickListener(this);
		bottomShareButton.setOnClickListener(this);

	}

	@SuppressLint("NewApi")
	@Override
	protected void onSkinAllChanged() {
		super.onSkinAllChanged();

		// Uses setBackground on API levels above 16 and setBackgroundDrawable otherwise, then
		// recomputes the colours from the new skin.
		if (Build.VERSION.SDK_INT > 16) {
			backgroundView.setBackground(SkinResourceManager.getInstance().getDrawable(
					SkinDrawableKeys.PLAY_PAGE_BACKGROUND));
		} else {
			backgroundView.setBackgroundDrawable(SkinResourceManager.getInstance().getDrawable(
					SkinDrawableKeys.PLAY_PAGE_BACKGROUND));
		}

		workerHandler.sendEmptyMessage(4);
	}

	private Handler getMainHandler() {
		return mainHandler;
	}

	private void setCurrentPage(int index, Boolean isSmoothScroll) {
		viewPager.setCurrentItem(index, isSmoothScroll);
	}

	/**
	 * Returns the pager's isSmoothScroll flag; only main message 65537 reads it.
	 */
	private Boolean isPagerScrollable() {
		return viewPager.isSmoothScroll();
	}

	void buildGradientDrawables() {
		// Black with 0x66 alpha, fading to fully transparent (0).
		final int startColor = Color.parseColor("#66000000");
		final int endColor = 0;

		// getFraction with base and parent base 1 yields the raw fraction, which is scaled by the
		// screen height: a 1920 px screen and a fraction of 0.1 give a 192 px gradient.
		float titleDx = getResources().getFraction(
				FmFractionRes.fm_player_nor_title_title_shadow_h, 1, 1);
		float miniDx = getResources().getFraction(
				FmFractionRes.fm_player_nor_mini_shadow_h, 1, 1);
		int screenHeight = ViewUtils.getScreenSize(getActivity())[1];

		// First shape darkens at the top and fades downward for the title shadow; the second runs
		// the other way for the lyric shadow. MIRROR reflects the gradient past its length.
		ShapeDrawable shape = new ShapeDrawable(new RectShape());
		shape.getPaint().setShader(
				new LinearGradient(0, 0, 0,
						(int) (screenHeight * titleDx), new int[] {
								startColor, endColor }, new float[] { 0, 1 },
						Shader.TileMode.MIRROR));

		ShapeDrawable shape2 = new ShapeDrawable(new RectShape());
		shape2.getPaint().setShader(
				new LinearGradient(0, 0, 0, (int) (screenHeight * miniDx),
						new int[] { endColor, startColor }, new float[] { 0, 1 },
						Shader.TileMode.MIRROR));
		gradientDrawables = new Drawable[] { shape, shape2 };
	}

	/**
	 * Called from the worker thread, so all view work is posted to the UI thread; it reads the
	 * colours and gradients that worker message 4 set just before.
	 */
	private void applyThemeColors() {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				playImageButton.setColor(themeColor);
				prevButton.setColor(themeColor);
				nextButton.setColor(themeColor);

				miniTitleShadow
						.setBackgroundDrawable(gradientDrawables[0]);
				lyricMiniShadow
						.setBackgroundDrawable(gradientDrawables[1]);

				// Only a dialog already on screen is re-tinted; a later show applies tint and blur
				// on the more-button path.
				if (programDialog != null && programDialog.isShowing()) {
					programDialog.setTintColor(tintColor);
					programDialog.setBlurBackground(blurredBitmap);
				}

				LogUtil.debug("xly log FM播放页按钮颜色" + themeColor);

			}
		});

	}

	/**
	 * After a quality change, a playing or buffering stream is stopped and restarted on the same
	 * list and index with the buffering icon shown; a stopped player only receives the list, for
	 * the next play.
	 */
	private void updatePlayState() {
		if (AppStatistics.isPlaying() || AppStatistics.isBuffering()) {
			AppStatistics.stop();

			if (playAnimController != null) {
				playAnimController.showBufferingIcon();
			}
			AppStatistics.setPlayList(RadioListManager.getInstance().getRadioEntries(),
					RadioListManager.getInstance().getCurrentIndex());
			AppStatistics.play();
		} else {
			AppStatistics.setPlayList(RadioListManager.getInstance().getRadioEntries(),
					RadioListManager.getInstance().getCurrentIndex());
		}

	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		// Any scroll callback returns the source to gesture, so codes 1, 2, 4 and 5 last only
		// until the scroll that follows their own setCurrentItem.
		scrollSource = 3;
	}

	private void setScrollSource(int scrollSource) {
		this.scrollSource = scrollSource;
	}

	@Override
	public void onPageSelected(int position) {

		// Every page change closes the panel, cancels a pending show or hide, and re-arms
		// auto-open for the new station.
		distinguishPanel.setOpen(false, false);

		mainHandler.removeCallbacks(showPanelRunnable);
		mainHandler.removeCallbacks(hidePanelRunnable);
		
		BaseApplication.getInstance().putValue(QualityConstants.KEY_PANEL_AUTO_OPEN, true);
		
		// Reselecting the page already held in currentPosition does nothing.
		if (currentPosition != position) { // 如果滑动的位置有实际性变化
			// Resolves the page now shown by the pager, which is the newly selected one; its entry
			// can be null.
			final PlayItemFragment item = getCurrentPlayItem();
			final RadioEntry entry = item.getEntry();
			if (entry != null) {
				setTitleText(entry.getName());

				if (CollectManager.getInstance().isCollect(entry.getRadioId())) {
					hasCollectIcon.setVisibility(View.VISIBLE);
					noCollectIcon.setVisibility(View.INVISIBLE);
				} else {
					hasCollectIcon.setVisibility(View.INVISIBLE);
					noCollectIcon.setVisibility(View.VISIBLE);
				}
			}

			// The init broadcast has already set the player's list, so only the position is
			// recorded.
			if (scrollSource == 4) { // 来自数据广播刷新
				scrollSource = 3;
				currentPosition = position;
			} else if (scrollSource == 5) { // 无限循环
				scrollSource = 3;

				currentPosition = position;
				// The player's index follows the page; the station on air is the same, so
				// nothing restarts.
				AppStatistics.setPlayList(AppStatistics.getEntries(), position);
			} else {

				// Only gestures send swipe statistics; for example currentPosition 3 and position
				// 2 send PLAY_SWIPE_PREV.
				if (scrollSource == 3) { // 手势滑动。上一曲 下一曲
					if (currentPosition > position) {
						ServiceHelper.sendStatistics(new StatEvent(getActivity(),
								StatisticsKey.PLAY_SWIPE_PREV));
					} else if (currentPosition < position) {
						ServiceHelper.sendStatistics(new StatEvent(getActivity(),
								StatisticsKey.PLAY_SWIPE_NEXT));
					}
				}

				// Source 1 means the page is following the player's own index, so only buttons and
				// gestures move playback by one station.
				if (scrollSource != 1) {

					scrollSource = 3;
					if (currentPosition > position) {
						AppStatistics.playPrevious(1);
					} else if (currentPosition < position) {
						AppStatistics.playNext(1);
					}

				}

				// 滑到首尾的占位页时，延迟跳回对应的真实页
				if (currentPosition == 1 && position == 0) {
					pendingSkip = true;
					Message msg = mainHandler.obtainMessage();
					msg.what = 276;
					msg.arg1 = pageCount - 2;

					// Dropping an earlier pending jump leaves at most one message 276 queued.
					mainHandler.removeMessages(276);
					mainHandler
							.sendMessageDelayed(msg,
									600L);

				}
				if (currentPosition == pageCount - 2
						&& position == pageCount - 1) {
					pendingSkip = true;
					Message msg = mainHandler.obtainMessage();
					msg.what = 276;
					msg.arg1 = 1;

					mainHandler.removeMessages(276);
					mainHandler
							.sendMessageDelayed(msg,
									600L);
				}

				// While a wrap jump is pending, currentPosition keeps its old value. When message
				// 276 arrives it sets scrollSource to 5 before moving the page. That branch then
				// records the new position and moves the player's index to it, so the jump
				// neither plays a station nor posts statistics a second time.
				if (pendingSkip) {
					pendingSkip = false;
				} else {
					currentPosition = position;
				}
			}
		}
	}

	/**
	 * Button response event
	 */

	@Override
	public void onClick(View v) {
		int vid = v.getId();
		// The play toggle needs a ready list, an online environment and no playback block; taps
		// within 500 ms of the last one are ignored, but the button is still disabled briefly.
		if (vid == FmIdRes.fm_play_img_id) {
			if (RadioListManager.getInstance().isReady()) {
				if(EnvironmentManager.isOnline()){
					if(ViewUtils.isPlaybackBlocked(getActivity())){
						ViewUtils.showPlaybackBlockedTip(getActivity(), "继续播放");
					}else{
						if (lastActionTime == 0
								|| (System.currentTimeMillis() - lastActionTime > 500)) {

							// Poll data is requested before playback starts, so programme and song
							// info arrive with it.
							if (!AppStatistics.isPlaying()) { // 未在播放时先请求轮询数据
								pollManager.requestUpdate();
							}
							playAnimController.handleClick(getActivity());
							lastActionTime = System.currentTimeMillis();
								ServiceHelper.sendStatistics(new StatEvent(getActivity(),
										StatisticsKey.PLAY_TOGGLE_CLICK));
						}

						disableViewBriefly(v);
					}
				}else{
					ViewUtils.showOfflineTip(getActivity());
				}
			}
		} else if (vid == FmIdRes.fm_play_title_back_image) {
			finish();
			disableViewBriefly(v);
		} else if (vid == FmIdRes.fm_play_prev) {
			// Prev and next are gated at 800 ms; the timestamp advances only once the online and
			// blocked checks pass.
			if (lastPageSwitchTime == 0
					|| (System.currentTimeMillis() - lastPageSwitchTime) >= 800) {
				if (EnvironmentManager.isOnline()) {
					if (ViewUtils.isPlaybackBlocked(getActivity())) {
						ViewUtils.showPlaybackBlockedTip(getActivity(), "继续播放");
					}else{
						ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.PLAY_PREV_CLICK));
						lastPageSwitchTime = System.currentTimeMillis();
						if (viewPager.isSmoothScroll()) {
							viewPager.useSlowScroller();
						}
						try {
							// Source 2 makes onPageSelected call playPrevious without sending
							// swipe statistics; exceptions from setCurrentItem are swallowed.
							scrollSource = 2;
							viewPager.setCurrentItem(currentPosition - 1, true);
						} catch (Exception e) {

						}
						disableViewBriefly(v);
					}
				}else{
					ViewUtils.showOfflineTip(getActivity());
				}
			}
		} else if (vid == FmIdRes.fm_play_next) {
			if (lastPageSwitchTime == 0
					|| (System.currentTimeMillis() - lastPageSwitchTime) >= 800) {
				if(EnvironmentManager.isOnline()){
					if(ViewUtils.isPlaybackBlocked(getActivity())){
						ViewUtils.showPlaybackBlockedTip(getActivity(), "继续播放");
					}else{
						ServiceHelper.sendStatistics(new StatEvent(getActivity(),
								StatisticsKey.PLAY_NEXT_CLICK));
						lastPageSwitchTime = System.currentTimeMillis();
						if (viewPager.isSmoothScroll()) {
							viewPager.useSlowScroller();
						}

						try {
							// Same as prev: source 2 makes onPageSelected call playNext.
							scrollSource = 2;
							viewPager.setCurrentItem(currentPosition + 1, true);
						} catch (Exception e) {

						}
						disableViewBriefly(v);
					}
				}else{
					ViewUtils.showOfflineTip(getActivity());
				}
			}
		} else { 
			// Registered only so taps on the panel content are consumed here.
			if (vid == FmIdRes.fm_panelContent) {
				// 面板内容只拦截点击
			} else if (vid == FmIdRes.fm_play_collect) {
				if (System.currentTimeMillis() - lastCollectClickTime >= 1000) {
					lastCollectClickTime = System.currentTimeMillis();
					toggleCollect();
					disableViewBriefly(v);

				}
			} else if (vid == FmIdRes.fm_play_more) {
				// A visible program dialog is dismissed first, then shown again below.
				if (System.currentTimeMillis() - lastCollectClickTime >= 1000) {
					ServiceHelper.sendStatistics(new StatEvent(getActivity(),StatisticsKey.PLAY_MORE_CLICK));

					lastCollectClickTime = System.currentTimeMillis();
					if (programDialog != null) {
						if (programDialog.isShowing()) {
							programDialog.dismiss();
							disableViewBriefly(v);
						}
					}

					final PlayItemFragment item = getCurrentPlayItem();
					final RadioEntry entry = item.getEntry();

					if (entry != null) {
						if(EnvironmentManager.isOnline()){
							// The same radio id reuses the stored dialog (or creates it if there
							// is none); a new id always builds a fresh dialog for the new entry.
							if (lastRadioId == entry.getRadioId() ) {
								if (programDialog != null) {
									programDialog.setTintColor(tintColor);
									programDialog.setBlurBackground(blurredBitmap);
									programDialog.show();
								} else {
									programDialog = new ProgramPopupDialog(
											getActivity(), entry);
									programDialog.setTintColor(tintColor);
									programDialog.setBlurBackground(blurredBitmap);
									programDialog.show();
								}
							} else {
								programDialog = new ProgramPopupDialog(
										getActivity(), entry);
								programDialog.setTintColor(tintColor);
								programDialog.setBlurBackground(blurredBitmap);
								programDialog.show();
							}
							lastRadioId = entry.getRadioId();
						}else{
							ViewUtils.showOfflineTip(getActivity());
							// Offline returns before the button is disabled and before anything is
							// shown.
							return;
						}
					}
					disableViewBriefly(v);
				}
			} else if (vid == FmIdRes.fm_play_page_share_btn) {
				if (System.currentTimeMillis() - lastCollectClickTime >= 1000) { 
					lastCollectClickTime = System.currentTimeMillis();
					
					if (!EnvironmentManager.isOnline()) {
						ViewUtils.showOfflineTip(getActivity());
					} else {
						
						ServiceHelper.sendStatistics(new StatEvent(getActivity(),StatisticsKey.PLAY_SHARE_CLICK));
						shareWithDelay(v);
					}
				}
			} else if (vid == FmIdRes.fm_download_layout || vid == FmIdRes.fm_download) { 

				// The source label reads "收音机/<category>分类/<station>"; for example, preference
				// index 1 with station X gives "收音机/附近分类/X".
				if (checkNetworkAvailable()) {
					if(playManager.getCurrentEntry()!=null){
						SongEntry song = playManager.getCurrentEntry().getSong();
						int classidx = PrefsUtil.getInt(getActivity(),"radio_fm_class_selected_position", -1);
						String classname;
						if (classidx!=-1&&classidx<categoryNames.length) {
							classname = this.categoryNames[classidx];
						}else {
							classname = "未知";
						}
						
						String stationname = playManager.getCurrentEntry().getName();
						
						if (song!=null) {
							song.setSource("收音机/"+classname+"分类/"+stationname);
						}
						FmSongHelper.download(getActivity(), song);
					}
					ServiceHelper.sendStatistics(new StatEvent(getActivity(),StatisticsKey.PLAY_SONG_DOWNLOAD_CLICK));
					disableViewBriefly(v);

				}
			} else if (vid == FmIdRes.fm_lyric) { 
				// Checks only network availability, not the online environment that
				// checkNetworkAvailable also tests.
				if (!NetworkUtils.isNetworkAvailable(getActivity())) {
					Toast.makeText(getActivity().getApplicationContext(), FmStringRes.fm_no_network, Toast.LENGTH_SHORT).show();
				} else {

					if (playManager.getCurrentEntry() != null) {
						// The stop-animation broadcast goes out before the lyric dialog opens.
						BroadcastHelper.sendBroadcast(new Intent("fm_play_page_stop_animition_action")); 
						LyricDialog lyricDlg = new LyricDialog(getActivity(), playManager.getCurrentEntry()); 
						lyricDlg.show(); 
					}
					ServiceHelper.sendStatistics(new StatEvent(getActivity(),StatisticsKey.PLAY_LYRIC_CLICK));
					disableViewBriefly(v);
				}
			} else if (vid == FmIdRes.fm_favorite) { 
				if (playManager.getCurrentEntry() != null) {
					SongEntry song = playManager.getCurrentEntry().getSong();
					// Favourite state is re-queried at tap time. Only the remove branch sets the
					// icon here; the fav-button broadcasts and main message 5 also set it.
					isCollected = FmSongHelper.isFavorite(getActivity(), song);
					if (!isCollected) {
						
						FmSongHelper.addFavorite(getActivity(), song);
						ServiceHelper.sendStatistics(new StatEvent(getActivity(),StatisticsKey.PLAY_SONG_FAVORITE));

					} else {
						setFavoriteState(false);
						FmSongHelper.removeFavorite(getActivity(), song);
						ServiceHelper.sendStatistics(new StatEvent(getActivity(),StatisticsKey.PLAY_SONG_UNFAVORITE));

					}
				}
				disableViewBriefly(v);
			} else if (vid == FmIdRes.fm_re_distinguish || vid == FmIdRes.fm_re_distinguish_child_layout) { // 底部栏，点击识别歌曲按钮

				// Bottom-bar recognition: it requests fresh poll data and shows the loading state
				// on recognizeText (arg1 0); the poll broadcast that follows reports success or
				// failure.
				if (RadioListManager.getInstance().isReady()) {

					if(checkNetworkAvailable()){
						if (lastRecognizeTime == 0
								|| (System.currentTimeMillis() - lastRecognizeTime > 1000)) {

							// 直接请求轮询数据更新
							pollManager.requestUpdate();

							lastRecognizeTime = System.currentTimeMillis();
							userRecognizing = true;

							// Drops a queued loading-state message so only the latest one is
							// shown.
							getMainHandler().removeMessages(1);
							getMainHandler().obtainMessage(1, 0, 0).sendToTarget();

							//统计识别点击
							ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.PLAY_RECOGNIZE_CLICK));
							//统计识别按钮状态
							if (distinguishSucceeded){
								ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.PLAY_RECOGNIZE_AFTER_SUCCESS));
								
							}else{
								ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.PLAY_RECOGNIZE_AFTER_FAIL));
							}
						}

						disableViewBriefly(v);
					}
				}
			} else if (vid == FmIdRes.fm_re_distinguish_entry) { 

				// Same flow as the bottom-bar button, with its own 1 s timestamp and arg1 1 so the
				// loading state shows on recognizeEntry.
				if (RadioListManager.getInstance().isReady()){

					if(checkNetworkAvailable()){
						if (lastRecognizeEntryTime == 0
								|| (System.currentTimeMillis() - lastRecognizeEntryTime > 1000)) {

							// 直接请求轮询数据更新
							pollManager.requestUpdate();

							lastRecognizeEntryTime = System.currentTimeMillis();
							userRecognizing = true;

							getMainHandler().removeMessages(1);
							getMainHandler().obtainMessage(1, 1, 0).sendToTarget();

							//统计识别点击
							ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.PLAY_RECOGNIZE_CLICK));

							if (distinguishSucceeded){
								ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.PLAY_RECOGNIZE_AFTER_SUCCESS));
								
							}else{
								ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.PLAY_RECOGNIZE_AFTER_FAIL));
							}
						}

						disableViewBriefly(v);
					}
				}
			} else if (vid == FmIdRes.fm_distinguish_song_info) { 
				if (checkNetworkAvailable()) {
							if (playManager.getCurrentEntry() != null) {
								FmSongHelper.openSongInfo(getActivity(),
										getCurrentFragment(), playManager.getCurrentEntry().getSong());
								ServiceHelper.sendStatistics(new StatEvent(getActivity(),StatisticsKey.PLAY_SONG_INFO_CLICK));
							}
				}
			} else if (vid == FmIdRes.fm_play_page_custom_title_bar_title) {
				if (System.currentTimeMillis() - lastActionTime >= 1000) {
					lastActionTime = System.currentTimeMillis();
					new FlowQualityDialog(getActivity()).show();
					ServiceHelper.sendStatistics(new StatEvent(getActivity(),StatisticsKey.PLAY_QUALITY_CLICK));
				}
			} else if (vid == FmIdRes.fm_play_bottom_menu_play_back_btn) {
				// A missing launch intent makes getLaunchIntentForPackage return null, and
				// starting it fails. Any exception shows the confirm dialog with code 2 when the
				// network check passes; otherwise the handler returns before sending statistics.
				try {
					Intent intent;
					PackageManager packageManager = getActivity()
							.getPackageManager();
					intent = packageManager
							.getLaunchIntentForPackage("com.zaltatro.fm");

					KGCommonApplication.getContext().startActivity(intent);
					// Playback is released only after the activity start succeeds.
					AppStatistics.release();
				} catch (Exception e) {
					if (checkNetworkAvailable()) {
						new FmCoolConfirmDialog(getActivity(),
								2).show();
					} else {
						return;
					}
				}
				ServiceHelper.sendStatistics(new StatEvent(getActivity(),StatisticsKey.PLAY_BOTTOM_PLAYBACK_CLICK));
			} else if (vid == FmIdRes.fm_play_bottom_menu_download_btn) {
				// Same launch path as the playback button, with dialog code 3 on failure.
				try {
					Intent intent;
					PackageManager packageManager = getActivity()
							.getPackageManager();
					intent = packageManager
							.getLaunchIntentForPackage("com.zaltatro.fm");

					KGCommonApplication.getContext().startActivity(intent);
					AppStatistics.release();
				} catch (Exception e) {
					if (checkNetworkAvailable()) {
						new FmCoolConfirmDialog(getActivity(),
								3).show();
					} else {
						return;
					}
				}
				ServiceHelper.sendStatistics(new StatEvent(getActivity(),StatisticsKey.PLAY_BOTTOM_DOWNLOAD_CLICK));
			} else if (vid == FmIdRes.fm_play_bottom_menu_share_btn) {

				if (System.currentTimeMillis() - lastActionTime >= 1000) {
					lastActionTime = System.currentTimeMillis(); 

					if(EnvironmentManager.isOnline()){
						ServiceHelper.sendStatistics(new StatEvent(getActivity(),StatisticsKey.PLAY_BOTTOM_SHARE_CLICK));

						// Shares 150 ms later through shareScreen, which re-checks the network
						// itself.
						v.postDelayed(new Runnable() {
							@Override
							public void run() {
								shareScreen();

							}
						}, 150);

					}else{
						ViewUtils.showOfflineTip(getActivity());
					}
				}
			}
		} 
	}

	/**
	 * Returns true only when the network is available and the environment is online; each failure
	 * shows its own tip.
	 */
	private boolean checkNetworkAvailable() {
		if (!NetworkUtils.isNetworkAvailable(getActivity())) {
			Toast.makeText(getActivity().getApplicationContext(), FmStringRes.fm_no_network, Toast.LENGTH_SHORT).show();
		} else if (!EnvironmentManager.isOnline()) {
			ViewUtils.showOfflineTip(getActivity());
		} else {
			return true;
		}
		return false;
	}

	/**
	 * 短暂禁用当前子控件
	 * 
	 */
	private void disableViewBriefly(final View v) {
		if(v != null) {
			v.setEnabled(false);
			v.postDelayed(new Runnable() {
				@Override
				public void run() {
					v.setEnabled(true);
				}
			}, 400);
		}
	}

	private void setFavoriteState(boolean isFavorite) {
		if (isFavorite) {
			favoriteButton.setImageResource(FmDrawableRes.fm_distinguish_favorited);
		} else {
			favoriteButton.setImageResource(FmDrawableRes.fm_distinguish_favorite);
		}
	}

	/**
	 * Type 0 drives the bottom-bar recognise text and its loader; any other value drives the entry
	 * text and its loader.
	 */
	private void showRecognizeState(int type) {
		if(type == 0){
			recognizeText.setGravity(Gravity.LEFT);
			recognizeText.setText(" 识别中");
			distinguishLoading.setVisibility(View.VISIBLE);
		}else{
			recognizeEntry.setText("   识别中");
			recognizeEntry.setGravity(Gravity.CENTER_VERTICAL);
			recognizeLoading.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The target size is 41 dp rounded to pixels; at density 3.0, 41 * 3 + 0.5 = 123.5 truncates
	 * to 123. The input bitmap is recycled along with the scaled and blurred copies, so callers
	 * must not use it afterwards.
	 */
	private void setSingerImage(Bitmap map) {
		Resources res = getActivity().getApplicationContext().getResources();
		int size = (int) (41 * res.getDisplayMetrics().density + 0.5f);
		if (map != null && !map.isRecycled()) {
			Bitmap processed = ImageUtils.scaleBitmap(map, size, size);
			Bitmap blurBitmap = ImageUtils.blur(processed, 0.5f, 0, 0);
			Bitmap croperBitmap = BitmapCropUtil.crop(blurBitmap, 0, 0, size, size);
			if (!croperBitmap.isRecycled()) {
				singerImage.setImageBitmap(croperBitmap);
			}

			processed.recycle();
			blurBitmap.recycle();
			map.recycle();
		}
	}

	private void loadSingerImage(SongEntry song) {
		// The helper receives singerImage too; a non-null returned bitmap is also set on the view
		// directly.
		Bitmap map = FmSongHelper.loadSingerImage(getActivity().getApplicationContext(), song, singerImage);
		if (map != null && singerImage != null) {
			singerImage.setImageBitmap(map);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Listeners registered in onResume are released here, so the two calls stay paired.
		if (playAnimController != null) {
			playAnimController.unregisterListener();
		}
		if (playerController != null) {
			playerController.unregister();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (playAnimController != null) {
			playAnimController.registerListener();
			// Brings the icon in line with the player's state, which may have changed while
			// paused.
			if (AppStatistics.isPlaying()) {
				playAnimController.showPlayIcon();
			} else if (AppStatistics.isBuffering()) {
				playAnimController.showBufferingIcon();
			} else {
				playAnimController.showPauseIcon();
			}
		}

		if (playerController != null) {
			playerController.register();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (receiver != null) {
			// Unregistration errors are ignored and the field is cleared, so a second destroy
			// skips this block.
			try {
				BroadcastHelper.unregisterReceiver(receiver);
			} catch (Exception e) {
				;
			}
			receiver = null;
		}

		if (null != imageLoader) {
			imageLoader.c();
			imageLoader.f();
		}

		// Quitting the looper ends workerThread; messages still queued there are not handled.
		if (workerHandler != null && workerHandler.getLooper() != null) {
			workerHandler.getLooper().quit();
		}

		// The blurred bitmap is static and shared between instances. It is cleared once recycled, so
		// no page or dialog is handed the recycled bitmap later.
		if (blurredBitmap != null) {
			blurredBitmap.recycle();
			blurredBitmap = null;
		}

		if (menuDialog != null) {
			menuDialog.dismiss();
		}
	}

	/**
	 * Callers always get a non-null fragment: a fresh, empty one when the pager or the adapter has
	 * nothing, so its entry can be null.
	 */
	private PlayItemFragment getCurrentPlayItem() {
		if (viewPager == null) {
			return new PlayItemFragment();
		} else {
			if (pagerAdapter.getCount() > 0) {
				// instantiateItem is bracketed by startUpdate and finishUpdate, as the
				// PagerAdapter contract requires, to fetch the page at the pager's current item.
				pagerAdapter.startUpdate(viewPager);
				PlayItemFragment fg = (PlayItemFragment) pagerAdapter
						.instantiateItem(viewPager, viewPager.getCurrentItem());
				pagerAdapter.finishUpdate(viewPager);
				return fg;
			} else {
				return new PlayItemFragment();
			}
		}
	}

	private class PlayStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			LogUtil.debug("xly log fm播放页接收到广播" + action);
			// Poll data updates the page: the "pollData" extra replaces the page's entry when
			// present; otherwise the page's own entry is used.
			if ("android.kugou.fm.poll.newdatas".equals(action)) {
					if (getCurrentPlayItem() != null) {

						RadioEntry entry = (RadioEntry) intent.getExtras().get(
								"pollData");
						if (entry == null) {
							entry = getCurrentPlayItem().getEntry();
						} else {
							getCurrentPlayItem().setEntry(entry);
						}

						if (entry != null) {

							// An empty program name triggers a second read of the same extra, as a
							// parcelable, when the broadcast carries one.
							if (TextUtils.isEmpty(entry.getProgramName()) && intent.getParcelableExtra("pollData") != null) {
								entry = (RadioEntry) intent
										.getParcelableExtra("pollData");
							}

							// Only data for the station the player is on changes the panel, so a
							// stale poll for another station is ignored.
							if (playManager != null 
									&& entry != null && entry.getRadioId() == playManager.getCurrentId()) {

								if (getCurrentPlayItem() != null) {
									PlayItemFragment item = getCurrentPlayItem();
									if (item != null) {
										item.setProgramName(entry.getProgramName());
										item.setAnchorName(entry.getProgramCompere(),
												entry.getProgramName());
									}
								}

								if (playManager.getCurrentEntry() != null) {
									setTitleText(entry.getName());

									SongEntry song = playManager.getCurrentEntry().getSong();
									// A song name means recognition succeeded: the song view and
									// actions are shown and the recognise layout is hidden; the
									// else branch shows the failed state.
									if (song != null && !TextUtils.isEmpty(song.getSongName())) {

										isCollected = FmSongHelper.isFavorite(getActivity(), song);
										setFavoriteState(isCollected);
										loadSingerImage(song);
										if(!TextUtils.isEmpty(song.getSinger())){
											songNameText.setText(song.getSinger());
										}
										if(!TextUtils.isEmpty(song.getSongName())){
											songDistinguishText.setText(song.getSongName());
										}
										songDistinguishText.setTextColor(getResources().getColor(FmColorRes.white));
										songNameText.setTextColor(getResources().getColor(FmColorRes.fm_play_panel_song_name_color));
										recognizeText.setGravity(Gravity.CENTER);
										recognizeText.setText(FmStringRes.fm_re_distinguish);
										distinguishLoading.setVisibility(View.GONE);
										songInfoLayout.setVisibility(View.VISIBLE);
										songOperateLayout.setVisibility(View.VISIBLE);
										recognizeLayout.setVisibility(View.GONE);
										if(userRecognizing){
											Toast.makeText(getActivity(), FmStringRes.fm_distinguish_success, Toast.LENGTH_SHORT).show();
											userRecognizing = false;
										}
										distinguishSucceeded = true;

										//展开Panel
										if(distinguishPanel.getHeight()>0&&(!BaseApplication.getInstance().containsKey(QualityConstants.KEY_PANEL_AUTO_OPEN)||BaseApplication.getInstance().getValue(QualityConstants.KEY_PANEL_AUTO_OPEN).equals(true))){
											mainHandler.removeCallbacks(showPanelRunnable);
											mainHandler.postDelayed(showPanelRunnable, 1000);
											BaseApplication.getInstance().putValue(QualityConstants.KEY_PANEL_AUTO_OPEN, false);
										}

									}else{
										recognizeEntry.setText(FmStringRes.fm_re_distinguish);
										recognizeEntry.setGravity(Gravity.CENTER);
										recognizeLoading.setVisibility(View.GONE);
										songInfoLayout.setVisibility(View.GONE);
										songOperateLayout.setVisibility(View.GONE);
										recognizeLayout.setVisibility(View.VISIBLE);
										if(userRecognizing){
											Toast.makeText(getActivity(),FmStringRes.fm_distinguish_fail, Toast.LENGTH_SHORT).show();
											userRecognizing = false;
										}else if(distinguishSucceeded){
											mainHandler.removeCallbacks(hidePanelRunnable);
											mainHandler.postDelayed(hidePanelRunnable, 1000);
										}
										distinguishSucceeded = false;
									}

									// Each matching poll pushes the next worker poll 15 s out, so
									// polling continues while the page receives data.
									if (workerHandler != null) {
										workerHandler.removeMessages(5);
										workerHandler.sendEmptyMessageDelayed(5, 15000);
									}
								}
							}
						}
					}
				}else if ("android.kugou.fm.playdata.complete.refresh".equals(action)) { 
				Log.i("playfragment", "come braodcast refresh");
				// fm_from 1 and values other than 0 and 2 are ignored; 0 and 2 move the page to
				// the player's index with source 1, so playback is not advanced again.
				int fm_from = intent.getIntExtra("fm_from", -1);
				if (fm_from == 1) {
				} else {
					if (fm_from == 0 || fm_from == 2) {
						scrollSource = 1;
						viewPager.setCurrentItem(AppStatistics.getCurrentIndex(), true);
					}
				}
			} else if ("android.kugou.fm.quality.stream.change".equals(action)) {
				updatePlayState();
				updateQualityTitle();
			} else if ("android.kugou.fm.playdata.complete.init".equals(action)) {
				try {
					// Reloads all entries and uses source 4, so onPageSelected records the new
					// position without playing; a count of 3 disables paging as in initPager.
					pagerAdapter.clearEntries();
					pagerAdapter.setEntries(AppStatistics.getEntries());
					pagerAdapter.notifyDataSetChanged();
					scrollSource = 4;
					pageCount = pagerAdapter.getCount();
					viewPager.setCurrentItem(AppStatistics.getCurrentIndex(), true);
					if (pageCount != 3) {
						viewPager.setCanScroll(true);
						prevButton.setVisibility(View.VISIBLE);
						nextButton.setVisibility(View.VISIBLE);
					} else {
						viewPager.setCanScroll(false);
						prevButton.setVisibility(View.INVISIBLE);
						nextButton.setVisibility(View.INVISIBLE);
					}

				} catch (Exception e) {

				}

			} else if ("com.zaltatro.fm.show.cntroll.pane".equals(action)) {
				// Each branch acts only when the pane is in the opposite state, so repeated
				// broadcasts do nothing.
				if (controlPane.getVisibility() == View.GONE) { // 只显示一次控制面板
					showControlPane();
				}
			} else if ("com.zaltatro.fm.hide.cntroll.pane".equals(action)) {
				if (controlPane.getVisibility() == View.VISIBLE) {
					hideControlPane();
				}
			} else if ("android.kugou.fm.msg.update.fav.btn".equals(action)) {
				setFavoriteState(true);
			} else if ("android.kugou.fm.msg.update.favd.btn".equals(action)) {
				setFavoriteState(false);
			} else if ("android.kugou.fm.msg.update.singer.img".equals(action)) {
				if (playManager.getCurrentEntry() != null) {
					loadSingerImage(playManager.getCurrentEntry().getSong());
				} 
			} else if ("com.zaltatro.android.update_fav_btn_state".equals(action)) {
				
				if (getCurrentPlayItem().getEntry()!=null&&hasCollectIcon!=null&&noCollectIcon!=null) {
					
					if (CollectManager.getInstance().isCollect(getCurrentPlayItem().getEntry().getRadioId())) {
						hasCollectIcon.setVisibility(View.VISIBLE);
						noCollectIcon.setVisibility(View.INVISIBLE);
					} else {
						hasCollectIcon.setVisibility(View.INVISIBLE);
						noCollectIcon.setVisibility(View.VISIBLE);
					}
					
				}
				
				// Worker message 3 re-queries the song's favourite state, and main message 5
				// updates the icon.
				workerHandler.removeMessages(3);
				workerHandler.sendEmptyMessage(3);
			} else if ("com.zaltatro.android.cloud_music_delete_success".equals(action)) {
				workerHandler.removeMessages(3);
				workerHandler.sendEmptyMessage(3);
			}else if ("KG_ACTION_COLLECT_DATA".equals(action)) {
				
				if (getCurrentPlayItem().getEntry()!=null&&hasCollectIcon!=null&&noCollectIcon!=null) {
					
					if (CollectManager.getInstance().isCollect(getCurrentPlayItem().getEntry().getRadioId())) {
						hasCollectIcon.setVisibility(View.VISIBLE);
						noCollectIcon.setVisibility(View.INVISIBLE);
					} else {
						hasCollectIcon.setVisibility(View.INVISIBLE);
						noCollectIcon.setVisibility(View.VISIBLE);
					}
					
				}
				
			}
		}
	}

	/**
	 * Handles main message 277: sets the title and the station's collect icon; a null entry
	 * changes nothing.
	 */
	private void updateEntryView(RadioEntry entry) {

		if (entry != null) {
			setTitleText(entry.getName());
			if (CollectManager.getInstance().isCollect(entry.getRadioId())) {
				hasCollectIcon.setVisibility(View.VISIBLE);
				noCollectIcon.setVisibility(View.INVISIBLE);

			} else {
				hasCollectIcon.setVisibility(View.INVISIBLE);
				noCollectIcon.setVisibility(View.VISIBLE);
			}
		} 
	}


	/**
	 * Holds the fragment weakly and drops messages once it is gone or no longer alive, so delayed
	 * wrap jumps and panel messages cannot touch a dead page.
	 */
	static class MainHandler extends Handler {
		private final WeakReference<FmPlayFragment> fragmentRef;

		public MainHandler(FmPlayFragment fragment) {
			fragmentRef = new WeakReference<FmPlayFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			FmPlayFragment fragment = fragmentRef.get();
			if (fragment != null && fragment.isAlive()) {

				switch (msg.what) {
				case 1:
					fragment.showRecognizeState(msg.arg1);
					break;
				case 3:
					fragment.setSingerImage((Bitmap) msg.obj);
					break;
				case 4:
					Bitmap bitmap = (Bitmap) msg.obj;
					if (bitmap != null && !bitmap.isRecycled()) {
						// Bitmaps from worker message 2 become the shared blur and the background
						// of both menu dialogs; null or recycled ones clear the shared field.
						FmPlayFragment.blurredBitmap = bitmap;
						PlayMenuDialog playMenuDialog = fragment
								.getCurrentPlayItem().getMenuDialog();
						if (playMenuDialog != null) {
							playMenuDialog.setMenuBackground(bitmap);
						}

						if (fragment.menuDialog != null) {
							fragment.menuDialog.setMenuBackground(bitmap);
						}
					} else {
						FmPlayFragment.blurredBitmap = null;
					}
					break;

				case 276:
					// Source 5 is set before the jump, so onPageSelected resyncs currentPosition
					// and the player's index without playing again or sending statistics; the jump
					// is not animated.
					fragment.setScrollSource(5);
					fragment.setCurrentPage(msg.arg1, false);
					break;

				case 277:
					fragment.updateEntryView((RadioEntry) msg.obj);
					break;

				case 65537:
					if (fragment.isPagerScrollable()) {
					}
					break;
				case 5:
					// arg1 1 means favourite; any other value shows the unfavourited icon.
					if (msg.arg1 == 1) {
						fragment.setFavoriteState(true);
					} else {
						fragment.setFavoriteState(false);
					}
					break;

				}
			}

		}
	}

	/**
	 * Runs on workerThread's looper and holds the fragment weakly, like MainHandler; results go
	 * back through getMainHandler.
	 */
	static class WorkerHandler extends Handler {
		private final WeakReference<FmPlayFragment> fragmentRef;

		public WorkerHandler(Looper looper, FmPlayFragment fragment) {
			super(looper);
			fragmentRef = new WeakReference<FmPlayFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			FmPlayFragment fragment = fragmentRef.get();
			if (fragment != null && fragment.isAlive()) {
				switch (msg.what) {
				case 1:
					RadioEntry entry = RadioListManager.getInstance().getCurrentEntry();
					// Older pending 277 messages are removed so only the latest entry reaches the
					// view.
					if (entry != null) {
						Message message = fragment.getMainHandler()
								.obtainMessage();
						message.what = 277;
						message.obj = entry;

						fragment.getMainHandler().removeMessages(277);
						fragment.getMainHandler().sendMessage(message);
					}
					break;

				case 2:
					// The background must be a SkinBitmapDrawable for this cast to succeed.
					SkinBitmapDrawable background = (SkinBitmapDrawable) fragment.backgroundView
							.getBackground();
					Bitmap bitmap = background.getBitmap();

					Bitmap tempBitmap = null;

					if (bitmap != null && !bitmap.isRecycled()
							&& bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
						// Synchronising on the class lets only one instance blur at a time.
						synchronized (FmPlayFragment.class) {

							try {
								// Downscaling by 32 before blurring keeps the blur cheap: 1080 x
								// 1920 becomes 33 x 60. The blur runs only on SDK 11 and above,
								// and any failure posts a null bitmap.
								Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,
												bitmap.getWidth() / 32,bitmap.getHeight() / 32, true);
								if (Build.VERSION.SDK_INT >= 11) {
									tempBitmap = BlurUtil.blur(fragment.getActivity(),scaledBitmap, 3);
								}
							} catch (Exception e) {
								e.printStackTrace();
							} catch (java.lang.OutOfMemoryError err) {
								err.printStackTrace();
							}
						}
					}

					fragment.getMainHandler().removeMessages(4);
					fragment.getMainHandler().obtainMessage(4, tempBitmap)
							.sendToTarget();

					break;
					
				case 3:
					
					if (fragment.playManager.getCurrentEntry() != null) {
						SongEntry song = fragment.playManager.getCurrentEntry().getSong();
						if (song != null && !TextUtils.isEmpty(song.getSongName())) {
							fragment.isCollected = FmSongHelper.isFavorite(fragment.getActivity(),song);
							
							// A stale favourite message is dropped before the fresh result is
							// posted with arg1 1 or 0.
							fragment.getMainHandler().removeMessages(5);
							
							if (fragment.isCollected) {
								fragment.getMainHandler().obtainMessage(5,1, 0).sendToTarget();
							}else{
								fragment.getMainHandler().obtainMessage(5,0, 0).sendToTarget();
							}
							
						}
					}
					
					break;
				case 4:

					SkinBitmapDrawable backgroundDrawable = (SkinBitmapDrawable) fragment.backgroundView.getBackground();
					Bitmap backgroundBitmap = backgroundDrawable.getBitmap();

					if (backgroundBitmap != null && !backgroundBitmap.isRecycled()
							&& backgroundBitmap.getWidth() > 0
							&& backgroundBitmap.getHeight() > 0) {
						synchronized (FmPlayFragment.class) {

							try {

								int blurWidth = backgroundBitmap.getWidth();
								int blurHeight = backgroundBitmap.getHeight();

								// Each side is divided by 8 only when it exceeds 8: 1080 x 1920
								// gives 135 x 240, while a side of 6 stays 6.
								Bitmap scaledBitmap = Bitmap.createScaledBitmap(backgroundBitmap,
												(blurWidth > 8 ? blurWidth / 8 : blurWidth),
												(blurHeight > 8 ? blurHeight / 8: blurHeight), true);
								FmPlayFragment.blurredBitmap = BlurUtil.blur(fragment.getActivity(), scaledBitmap, 5);

								// The colour choice falls back in order: vibrant swatch, dark
								// vibrant swatch, then ImageUtils.extractColor on the whole blur.
								// Any Throwable leaves the previous colours in place.
								Palette palette = Palette.generate(blurredBitmap);
								Palette.Swatch vibrantSwatch = palette.getVibrantSwatch();
								if ( null == vibrantSwatch ) {
									vibrantSwatch = palette.getDarkVibrantSwatch();
								}

								if ( null == vibrantSwatch) {
									fragment.themeColor = ImageUtils.extractColor(blurredBitmap,ImageUtils.ColorType.ACCENT);
								}else{
									fragment.themeColor = ImageUtils.adjustColor(
											vibrantSwatch.getRgb(),
											ImageUtils.ColorType.ACCENT);
								}
								fragment.tintColor = ImageUtils.deriveTintColor(fragment.themeColor);

							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
					}

					// Runs even when the bitmap was unusable or the blur failed, so the gradients
					// are rebuilt and the buttons tinted with whatever colours are current.
					fragment.buildGradientDrawables();
					fragment.applyThemeColors();
					break;
				case 5:
					// The 15 s poll that the play-state callback and the poll receiver schedule.
					if (fragment.pollManager != null) {
						fragment.pollManager.requestUpdate();
					}
					break;
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {

		// Back closes the page and both menu dialogs and consumes the key.
		case KeyEvent.KEYCODE_BACK:
			this.finish();
			if (menuDialog != null) { 
				menuDialog.dismiss();
			}

			PlayItemFragment fragment = getCurrentPlayItem();
			if (fragment.getMenuDialog() != null) {
				fragment.getMenuDialog().dismiss();
			}
			return true;
		// The menu key opens the page's menu for the station shown.
		case KeyEvent.KEYCODE_MENU:
			menuDialog = new PlayMenuDialog(getCurrentPlayItem());
			menuDialog.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean hasMenu() {
		return false;
	}

	@Override
	public boolean hasPlayingBar() {
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Forwards touches on the page root to the pager, so swipes outside the pager's own bounds
		// still page it.
		return viewPager.dispatchTouchEvent(event);
	}

	/**
	 * Flips the station's collected state, updates both icons, shows a toast and reports the KPI,
	 * with last argument 2 for removal and 1 for adding; a null entry does nothing.
	 */
	private void toggleCollect() {
		final PlayItemFragment item = getCurrentPlayItem();
		final RadioEntry entry = item.getEntry();
		if (entry != null) {
			if (CollectManager.getInstance().isCollect(entry.getRadioId())) {
				CollectManager.getInstance().setCollect(entry, false, 0);
				hasCollectIcon.setVisibility(View.INVISIBLE);
				noCollectIcon.setVisibility(View.VISIBLE);

				Toast.makeText(getActivity(), FmStringRes.fm_collect_cancel_tip, Toast.LENGTH_SHORT).show();
				KpiStatistics.getInstance(getActivity()).reportKpi(
						5, 0L, 0L, 0, 2);
			} else {
				CollectManager.getInstance().setCollect(entry, true, 0);
				hasCollectIcon.setVisibility(View.VISIBLE);
				noCollectIcon.setVisibility(View.INVISIBLE);

				Toast.makeText(getActivity(), FmStringRes.fm_collect_success_tip, Toast.LENGTH_SHORT).show();

				KpiStatistics.getInstance(getActivity()).reportKpi(
						5, 0L, 0L, 0, 1);
			}
		}
	}

	private void shareWithDelay(View v) {
		v.postDelayed(new Runnable() {
			@Override
			public void run() {
				shareScreen();
			}
		}, 150);
	}

	/**
	 * Re-checks the network and the environment because it runs 150 ms after the tap; it captures
	 * the play page view and passes the screenshot path in the share extras.
	 */
	private void shareScreen() {
		Context app = KGCommonApplication.getContext();
		if ( ! NetworkUtils.isNetworkAvailable(app)) {
			Toast.makeText(app, FmStringRes.comm_no_network, Toast.LENGTH_SHORT).show();
			return;
		}

		if(!EnvironmentManager.isOnline()){
			ViewUtils.showOfflineTip(app);
			return;
		}
		// 屏幕截屏
		DbPaths.captureView(getActivity(), getActivity()
				.findViewById(FmIdRes.fm_play_pager_id));
		String picFullPath = PathConstants.SCREENSHOT_PATH;


		RadioEntry entry = getCurrentPlayItem().getEntry();

		HashMap<String, Object> extras = new HashMap<String, Object>();
		extras.put("from_play_page", true);
		extras.put("play_page_screenshot_path", picFullPath);
		new RadioShareTask(entry, extras).share(getActivity());
	}

	/**
	 * 
	 * 显示底部控制面板
	 */
	private void showControlPane() {
		controlPane.setVisibility(View.VISIBLE);
		extraControlPane.setVisibility(View.VISIBLE);
	}

	private void hideControlPane() {
		controlPane.setVisibility(View.GONE);
		extraControlPane.setVisibility(View.GONE);
	}

	/**
	 * Auto quality is resolved by the Wi-Fi state at call time; unknown stream values leave the
	 * text unchanged. The method runs at setup and on the quality-change broadcast.
	 */
	private void updateQualityTitle() {
		String stream = MessagePrefs.getPrefs().getFlowStream();
		if (stream.equals(QualityConstants.QUALITY_LOW)) {
			customTitleText.setText(NOMARL_QUALITY);
		} else if (stream.equals(QualityConstants.QUALITY_HIGH)) {
			customTitleText.setText(HIGH_QUALITY);
		} else if (stream.equals(QualityConstants.QUALITY_AUTO)) { 
			if(NetworkUtils.isWifi(getActivity())){
				customTitleText.setText(HIGH_QUALITY);
			}else{
				customTitleText.setText(NOMARL_QUALITY);
			}
		}
	}

	private TextView customTitleText;
	private View extraControlPane;
	private View backgroundView;
	private f imageLoader;

	private final static String HIGH_QUALITY = "高音质";

	private final static String NOMARL_QUALITY = "普通音质";

	public void onPageRefresh() {
	}

	@Override
	public void onFragmentFirstStart() {
		super.onFragmentFirstStart();
	}

	@Override
	public void onFragmentRestart() {
		super.onFragmentRestart();
	}

	@Override
	public void onFragmentResume() {
		super.onFragmentResume();

		// Re-reads the player's index, which may have changed while the page was away, so the next
		// onPageSelected compares against the real playing page.
		currentPosition = AppStatistics.getCurrentIndex();
		ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.PLAY_PAGE_SHOW));

		// Resets to gesture so a source left over from before the page was paused does not
		// suppress playback on the next swipe.
		scrollSource = 3;
		
		final PlayItemFragment item = getCurrentPlayItem();
		final RadioEntry entry = item.getEntry();
		if (entry != null) {
			setTitleText(entry.getName());

			if (CollectManager.getInstance().isCollect(entry.getRadioId())) {
				hasCollectIcon.setVisibility(View.VISIBLE);
				noCollectIcon.setVisibility(View.INVISIBLE);
			} else {
				hasCollectIcon.setVisibility(View.INVISIBLE);
				noCollectIcon.setVisibility(View.VISIBLE);
			}
		}

	}

	@Override
	public void onFragmentStop() {
		super.onFragmentStop();
		
		ServiceHelper.sendStatistics(new StatEvent(getActivity(),StatisticsKey.PLAY_PAGE_LEAVE));
	}

	/**
	 * Posted on mainHandler 1 s after a successful poll; onPageSelected cancels it on any page
	 * change.
	 */
	Runnable showPanelRunnable = new Runnable() {

		@Override
		public void run() {
			distinguishPanel.setOpen(true, true);
		}
	};

	/**
	 * Posted 1 s after a poll loses a recognised song; cancelled on page change like
	 * showPanelRunnable.
	 */
	Runnable hidePanelRunnable = new Runnable() {

		@Override
		public void run() {
			distinguishPanel.setOpen(false, true);
		}
	};
}
