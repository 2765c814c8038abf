/*
 * Fragment that shows three pages (nearby, all stations, mine) in a ViewPager and keeps a
 * TabPageIndicator, the pager and the shared currentPage index in step. onActivityCreated starts
 * the work in order: a background thread ranks play hosts, the song receiver is registered, the
 * poll service is bound, the play adapter is built, resource packs are downloaded, and KPI events
 * are reported. It then posts message 297 to a background HandlerThread, which waits for the
 * fragment's first start and hands initPages back to checkHandler, so the pages are built there. A
 * second tap on the current tab, or a quick double tap on the title bar, scrolls the visible page
 * to its top. onDestroyView reverses the setup and clears the static activity field, which several
 * methods and the host thread read.
 */
package com.zaltatro.fm.main;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.resource.fm.FmIdRes;
import com.zaltatro.resource.fm.FmLayoutRes;
import com.zaltatro.resource.fm.FmStringRes;
import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.common.broadcast.BroadcastHelper;
import com.zaltatro.common.base.AbsFrameworkFragment;
import com.zaltatro.common.environment.EnvironmentManager;
import com.zaltatro.common.module.fm.poll.PollInterface;
import com.zaltatro.common.module.fm.poll.PollService;
import com.zaltatro.common.service.util.ServiceHelper;
import com.zaltatro.common.statistics.trace.StatisticsKey;
import com.zaltatro.common.statistics.trace.event.StatEvent;
import com.zaltatro.common.utils.BindUtil;
import com.zaltatro.common.utils.FileUtil;
import com.zaltatro.common.utils.LogUtil;
import com.zaltatro.common.utils.NetworkUtils;
import com.zaltatro.common.utils.ViewUtils;
import com.zaltatro.common.widget.TabPageIndicator;
import com.zaltatro.fm.allpage.FmAllFragment;
import com.zaltatro.fm.allpage.FmProvinceFragment;
import com.zaltatro.fm.cache.DbPaths;
import com.zaltatro.fm.db.dao.CategoryDao;
import com.zaltatro.fm.db.entity.Category;
import com.zaltatro.fm.framework.component.base.ViewPagerAdapter;
import com.zaltatro.fm.mycenter.MyFragment;
import com.zaltatro.fm.nearpage.FmNearFragment;
import com.zaltatro.fm.play.adapter.FmPlayAdapter;
import com.zaltatro.fm.poll.PollDataManager;
import com.zaltatro.fm.poll.PollScheduler;
import com.zaltatro.fm.prefs.MessagePrefs;
import com.zaltatro.fm.prefs.UrlPrefs;
import com.zaltatro.fm.resource.ResourcePackDownloader;
import com.zaltatro.fm.search.LocationPopupWindow;
import com.zaltatro.fm.stats.KpiStatistics;
import com.zaltatro.fm.stats.SpeedReporter;
import com.zaltatro.fm.stats.SpeedTester;
import com.zaltatro.fm.views.ShadowLinerLayout;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts three pages in a ViewPager: nearby stations, all stations and the user's own page. Also
 * binds the poll service, registers the song broadcast receiver and picks play hosts at start-up.
 */
public class FMMainFragment extends AbsFrameworkFragment implements
		ViewPager.OnPageChangeListener, View.OnClickListener, RadioGroup.OnCheckedChangeListener {


	/**
	 * Set in onActivityCreated and onResume and cleared in onDestroyView; bindPollService,
	 * unbindPollService, onClick, onSkinColorChanged and the fetchHosts thread all read it.
	 */
	public static FragmentActivity activity;
	/**
	 * Only assigned in onActivityCreated; onDestroyView does not clear it.
	 */
	public static FMMainFragment instance;
	/**
	 * Stays null until initPages runs; the tab listener checks for null before using it.
	 */
	public static MyFragment myFragment = null;

	/**
	 * Background thread whose looper runs initHandler; onDestroyView quits it.
	 */
	private HandlerThread handlerThread;

	/**
	 * The framework's own ViewPager subclass, which offers setScanScroll.
	 */
	private com.zaltatro.fm.framework.component.base.ViewPager viewPager;
	private ViewPagerAdapter pagerAdapter;
	
	private TabPageIndicator tabIndicator;

	private ShadowLinerLayout rootLayout;
	private View titleView;
	private ImageButton backButton;
	private TextView titleText;
	private ImageButton menuButton;
	private ImageButton changeButton;
	private ImageButton categoryButton;

	private LocationPopupWindow locationWindow;
	private FmNearFragment nearFragment;
	private FmAllFragment allFragment;
	
	/**
	 * Runs on handlerThread's looper.
	 */
	private InitHandler initHandler;
	/**
	 * Built in onActivityCreated with no looper argument, so its posted runnables run on the
	 * thread that called onActivityCreated.
	 */
	private CheckHandler checkHandler;

	/**
	 * String resource ids in page order near, all, mine; this must match the fragment order in
	 * initPages and the indices 0 to 2 used by the listeners.
	 */
	private ArrayList<Integer> tabTitles = null;
	PollDataManager pollDataManager = null;

	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected.
	 */
	private PollInterface pollBinder = null;
	/**
	 * The result of bindService; unbindPollService unbinds only when it is true.
	 */
	private boolean pollBound = false;
	/**
	 * Passed with pollFlag to PollScheduler.postPoll each time bindPollService runs.
	 */
	private final int pollInterval = 15;
	private final boolean pollFlag = false;
	private FmPlayAdapter playAdapter = null;
	/**
	 * Set false by onFragmentPause and true by onFragmentResume; the song receiver refreshes pages
	 * only while it is true.
	 */
	private Boolean resumed = true;
	/**
	 * Index of the page shown. onPageSelected and the tab listener update it, and it tells a
	 * re-tap of the current tab apart from a switch.
	 */
	private int currentPage = 0;

	public FMMainFragment() {
		if (DebugFlags.enabled) {
			System.out.println(Hack.class);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Assigned first because fetchHosts and bindPollService read the static field, not
		// getActivity().
		activity = getActivity();
		instance = this;

		fetchHosts();
		registerReceiver();
		bindPollService();
		// tabIndicator is already set, because onViewCreated runs before onActivityCreated. The
		// adapter must exist before onResume calls register().
		playAdapter = new FmPlayAdapter(activity, tabIndicator);
		new ResourcePackDownloader(activity).startDownload();

		// 统计
		KpiStatistics.getInstance(getActivity()).reportKpi(
				1, 0L, 0L, 0, 0);
		// The KPI with first argument 1 is reported on every creation; the one with 6 is reported
		// only when the prefs mark a new user.
		if (MessagePrefs.getPrefs().isNewUserForKpi()) {
			KpiStatistics.getInstance(getActivity()).reportKpi(
					6, 0L, 0L, 0, 0);
		}

		checkHandler = new CheckHandler(this);
		this.handlerThread = new HandlerThread(this.getClass().getSimpleName(), android.os.Process.THREAD_PRIORITY_BACKGROUND);
      this.handlerThread.start();
      this.initHandler = new InitHandler(this, this.handlerThread.getLooper());
      
      // 297 is the only message InitHandler acts on; it leads to initPages.
      this.initHandler.sendEmptyMessage(297);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflating with a null parent means the root view's layout params are not taken from
		// container.
		return inflater.inflate(FmLayoutRes.fm_activity_main,
				null);
	}

	/**
	 * Finds views only. Click listeners are attached later in initPages, so the title buttons do
	 * nothing before the pages are built.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		backButton = (ImageButton) view
				.findViewById(FmIdRes.fm_common_title_back_image);
		changeButton = (ImageButton) view
				.findViewById(FmIdRes.fm_common_title_change_image);
		categoryButton = (ImageButton) view
				.findViewById(FmIdRes.fm_common_title_category);
		menuButton = (ImageButton) view
				.findViewById(FmIdRes.fm_common_title_menu);
		viewPager = (com.zaltatro.fm.framework.component.base.ViewPager) view
				.findViewById(FmIdRes.fm_mPager);

		titleView = view.findViewById(FmIdRes.fm_common_title);
		rootLayout = (ShadowLinerLayout) view.findViewById(FmIdRes.fm_root);
		
		ViewUtils.adjustTitleBar(titleView, getActivity(), titleView.getParent());
		
		titleText = (TextView) view.findViewById(FmIdRes.fm_common_title_txt);
		titleText.setText("收音机");
		
		tabTitles = new ArrayList<Integer>();
		tabTitles.add(FmStringRes.fm_near_title_text);
		tabTitles.add(FmStringRes.fm_all_title_text);
		tabTitles.add(FmStringRes.fm_mine_title_text);

		tabIndicator = (TabPageIndicator) view
				.findViewById(FmIdRes.fm_main_radio);
		
		// The tab indices follow tabTitles order: 0 near, 1 all, 2 mine.
		tabIndicator.setTabArrays(tabTitles);

		tabIndicator.setOnTabSelectedListener(tabSelectedListener);
	}

	@Override
	public void onFragmentFirstStart() {
		super.onFragmentFirstStart();
	}

	@Override
	public void onFragmentPause() {
		super.onFragmentPause();
		resumed = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with register() in onResume, so the play adapter is registered only while the
		// fragment is resumed.
		playAdapter.unregister();
	}

	@Override
	public void onFragmentRestart() {
		super.onFragmentRestart();
	}

	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		resumed = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reads the activity again on each resume.
		activity = getActivity();
		playAdapter.register();
	}

	@Override
	public void onFragmentStop() {
		super.onFragmentStop();
	}

	public View getTitleView(){
		return titleView;
	}
	
	public View getRootLayout(){
		return rootLayout;
	}
	
	/**
	 * Runs through checkHandler after waitForFragmentFirstStart on the background thread. It
	 * builds the three child fragments, the pager adapter and the title-bar listeners.
	 */
	private void initPages() {

		backButton.setOnClickListener(this);
		changeButton.setOnClickListener(this);
		categoryButton.setOnClickListener(this);
		menuButton.setOnClickListener(this);

		viewPager.setOffscreenPageLimit(2);

		viewPager.setScanScroll(false);
		
		myFragment = new MyFragment();
		nearFragment = new FmNearFragment();
		//取缓存的城市，如果为空的话取默认
		String province = MessagePrefs.getPrefs().getUserProvince();
        // Falls back to the name "北京" when no province is stored. If the DAO finds no category for
        // the name, a Category titled "北京" with id 7 is built instead, so nearFragment always gets
        // a non-null category.
        String city = TextUtils.isEmpty(province) ? "北京" : province;
        Category category = CategoryDao.getInstance().findByName(city);
        if(category == null){
            category = new Category();
            category.setTitle("北京");
            category.setCategoryId(7);
        }
	    nearFragment.setCategory(category);
		allFragment = new FmAllFragment();
		
		ArrayList<Fragment> fragments = new ArrayList<Fragment>();
		// Same order as tabTitles: near, all, mine.
		fragments.add(nearFragment);
		fragments.add(allFragment);
		fragments.add(myFragment);
		// Uses the child fragment manager, so the pages are nested under this fragment.
		pagerAdapter = new ViewPagerAdapter(getChildFragmentManager(), fragments);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);

		changeButton.setVisibility(View.GONE);
		// Starting on page 0 matches currentPage's initial 0, and the first-tab statistic is sent
		// as if that tab had been clicked.
		viewPager.setCurrentItem(0);
		ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.FM_CLICK_TAB_FIRST));
		
		titleView.setOnTouchListener(new View.OnTouchListener() {
			{
				if (DebugFlags.enabled) {
					System.out.println(Hack.class);
				}
			}
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    // Tap counting: the first tap queues CLICK_ONE_TIME in 1000 ms, which resets
                    // the count if no second tap came. Each later tap queues
                    // CLICK_TWO_OR_MORE_TIME in 100 ms carrying the count at send time. Example:
                    // taps at 0 and 300 ms give count 2; at 400 ms the message still sees 2,
                    // scrolls to top and resets, so the pending CLICK_ONE_TIME later finds count 0
                    // and does nothing.
                    clickCount++;

                    if (clickCount == 1) {
                        Message msg = clickHandler
                                .obtainMessage(CLICK_ONE_TIME);
                        msg.what = CLICK_ONE_TIME;
                        msg.arg1 = clickCount;
                        clickHandler.sendMessageDelayed(msg, 1000);
                    } else if (clickCount > 1) {
                        Message msg = clickHandler
                                .obtainMessage(CLICK_TWO_OR_MORE_TIME);
                        msg.what = CLICK_TWO_OR_MORE_TIME;
                        msg.arg1 = clickCount;
                        msg.obj = v;
                        clickHandler.sendMessageDelayed(msg, 100);
                    }
                    break;
            }
			// Returning false leaves the touch unconsumed, so other handling of the title view
			// still receives it.
			return false;
			}
		});
	}

	/**
	 * Polling is scheduled whether or not bindService succeeded. pollDataManager is set before
	 * binding so that onServiceConnected can register it.
	 */
	private void bindPollService() {
		pollDataManager = PollDataManager.getInstance();
		Intent intent = new Intent(activity, PollService.class);
		intent.setAction("com.zaltatro.common.module.fm.poll.PollingService");
		pollBound = BindUtil.bindService(activity, intent, pollConnection,
				Context.BIND_AUTO_CREATE);

		PollScheduler.postPoll(activity, pollInterval, pollFlag);
	}

	private void unbindPollService() {
		// Unbinds whenever the bind succeeded, connected or not (pollBinder is only set while
		// connected). The poll is cancelled and the service stopped either way.
		if (pollBound) {
			try {
				activity.unbindService(pollConnection);
			} catch (Exception e) {

			}

		}

		// The scheduled poll is cancelled and the service stopped even when it was never bound.
		PollScheduler.cancelPoll(activity);
		activity.stopService(new Intent(activity, PollService.class));
	}

	/**
	 * Once connected, pollDataManager is registered as the service's callback. Connection
	 * callbacks arrive on the main thread.
	 */
	private final ServiceConnection pollConnection = new ServiceConnection() {
		{
			if (DebugFlags.enabled) {
				System.out.println(Hack.class);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the binder is dropped; a later onServiceConnected registers the callback again.
			pollBinder = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			pollBinder = PollInterface.PollStub.asInterface(binder);

			if (pollBinder != null) {
				try {
					// On RemoteException the trace is printed and the binder stays set, without a
					// registered callback.
					pollBinder.registerCallback(pollDataManager);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

	};

	/**
	 * Listens for two actions, a music notification and a song-info refresh; onDestroyView
	 * unregisters the receiver.
	 */
	private void registerReceiver() {
		IntentFilter songFilter = new IntentFilter();
		songFilter.addAction("android.kugou.fm.notification.music");
		songFilter.addAction("android.kugou.fm.msg.refresh.song.info");

		BroadcastHelper.registerReceiver(songInfoReceiver,
				songFilter);
	}

	private void unregisterReceiver() {
		if (songInfoReceiver != null) {
			BroadcastHelper
					.unregisterReceiver(songInfoReceiver);
		}
	}

	private final BroadcastReceiver songInfoReceiver = new BroadcastReceiver() {
		{
			if (DebugFlags.enabled) {
				System.out.println(Hack.class);
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("android.kugou.fm.notification.music".equals(action)) {
				intent.getIntExtra("cmd", -1);
			} else if ("android.kugou.fm.msg.refresh.song.info".equals(action)) {
				// Only the visible page is refreshed: page 0 refreshes nearby song info, page 1
				// refreshes the all-stations songs, and page 2 gets nothing. Broadcasts that
				// arrive while paused are dropped, not queued.
				if (resumed) {
					if (viewPager.getCurrentItem() == 0) {
						nearFragment.refreshVisibleSongInfo();
					}else if(viewPager.getCurrentItem() == 1){
						allFragment.refreshVisibleSongs();
					}
				}
			}

		}

	};
	

	private final TabPageIndicator.OnTabSelectedListener tabSelectedListener = new TabPageIndicator.OnTabSelectedListener() {
		{
			if (DebugFlags.enabled) {
				System.out.println(Hack.class);
			}
		}
		
		@Override
		public void onTabSelected(int index) {
			// Re-tapping the current tab scrolls that page to its top. Example: on page 1, tapping
			// tab 1 calls allFragment.scrollToTop(), while tapping tab 2 moves the pager to 2,
			// sends FM_CLICK_TAB_THIRD and sets currentPage to 2.
			if(currentPage == index){
				if(index == 0){
					if(nearFragment != null){
						nearFragment.scrollToTop();
					}
				}else if(index == 1){
					if(allFragment != null){
						allFragment.scrollToTop();
					}
				}else if(index == 2){
					if(myFragment != null){
						myFragment.scrollToTop();
					}
				}
			}else{
				if(index == 0){
					viewPager.setCurrentItem(0);
					ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.FM_CLICK_TAB_FIRST));
				}else if(index == 1){
					viewPager.setCurrentItem(1);
					ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.FM_CLICK_TAB_SECOND));
				}else if(index == 2){
					viewPager.setCurrentItem(2);
					ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.FM_CLICK_TAB_THIRD));
				}
				currentPage = index;
				// Reported on every tab switch but not on a re-tap or a swipe.
				KpiStatistics.getInstance(getActivity()).reportKpi(
						7, 0L, 0L, 0, 0);
			}
			
		}
	};

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int page) {
		// Keeps currentPage and the tab indicator in step when the user swipes. A tab tap also
		// reaches here through setCurrentItem.
		currentPage = page;
		tabIndicator.setCurrentItem(page);
		switch (page) {
		case 0:
			// The category button is hidden on every page. nearFragment's category pager and
			// indicator are shown only on page 0 and hidden on pages 1 and 2.
			categoryButton.setVisibility(View.GONE);
			if (nearFragment != null) {
				nearFragment.retryLoadIfNeeded();
				if(nearFragment.getCategoryPager() != null){
					nearFragment.getCategoryPager().setVisibility(View.VISIBLE);
				}
				
				if(nearFragment.getIndicator() != null){
					nearFragment.getIndicator().setVisibility(View.VISIBLE);
				}
			}
			break;
		case 1:
			changeButton.setVisibility(View.GONE);
			categoryButton.setVisibility(View.GONE);
			if (allFragment != null) {
				// The all-stations data is reloaded every time page 1 is selected.
				allFragment.reloadData();
				
			}
			if (nearFragment != null) {
				if(nearFragment.getCategoryPager() != null){
					nearFragment.getCategoryPager().setVisibility(View.GONE);
				}
				
				if(nearFragment.getIndicator() != null){
					nearFragment.getIndicator().setVisibility(View.GONE);
				}
			}
			break;
		case 2:
			changeButton.setVisibility(View.GONE);
			categoryButton.setVisibility(View.GONE);
			if (nearFragment != null) {
				if(nearFragment.getCategoryPager() != null){
					nearFragment.getCategoryPager().setVisibility(View.GONE);
				}
				
				if(nearFragment.getIndicator() != null){
					nearFragment.getIndicator().setVisibility(View.GONE);
				}
			}
			break;
		}

	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();

		if (id == FmIdRes.fm_common_title_back_image) {
			ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.FM_CLICK_BACK));
			finish(true);
		} else if (id == FmIdRes.fm_common_title_change_image) {
			// The province picker opens only when online; otherwise an offline tip is shown and no
			// statistic is sent.
			if (!EnvironmentManager.isOnline()) {
				ViewUtils.showOfflineTip(getActivity());
			} else {
				ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.FM_CLICK_CHANGE_PROVINCE));
				startFragment(FmProvinceFragment.class, new Bundle());
			}
		} else if (id == FmIdRes.fm_common_title_category) {
			// The popup is placed under the title bar at zero offset.
			locationWindow = LocationPopupWindow.getInstance(activity);
			locationWindow.showAsDropDown(titleView, 0, 0);

		} else if (id == FmIdRes.fm_common_title_menu) {
			showMenu(true);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LogUtil.debug("life", "onDestroy " + this.getClass().getName());
		// The page is saved to prefs before teardown, while viewPager is still set.
		MessagePrefs.getPrefs().setLastPage(viewPager.getCurrentItem());

		// Must run before activity is set to null, because unbindPollService calls unbind and stop
		// on the static activity.
		unbindPollService();
		unregisterReceiver();
		activity = null;

		if (this.handlerThread != null) {
	            // Quitting the looper stops initHandler from handling messages still queued.
	            this.handlerThread.quit();
	      }
	}

	/**
	 * Message what codes for clickHandler; msg.arg1 carries clickCount as it was when the message
	 * was sent.
	 */
	private static final int CLICK_ONE_TIME = 2;
	private static final int CLICK_TWO_OR_MORE_TIME = 0;
	/**
	 * Incremented by title-bar touches and reset to 0 by clickHandler; both run on the main
	 * thread.
	 */
	private int clickCount = 0;
	/**
	 * Created during field initialisation with no looper, so it uses the looper of the thread that
	 * constructs the fragment.
	 */
	private Handler clickHandler = new Handler() {
		{
			if (DebugFlags.enabled) {
				System.out.println(Hack.class);
			}
		}

		public void handleMessage(android.os.Message msg) {
			int oldCount = clickCount;
			int theCount = msg.arg1;

			switch (msg.what) {
			case CLICK_TWO_OR_MORE_TIME: {
				// A match between the sent count and the current count means no further tap
				// arrived during the delay, so only the newest message acts. Earlier messages with
				// smaller counts fall through.
				if (theCount == clickCount) {
					if (oldCount >= 2) {
						if (currentPage == 0) {
							nearFragment.scrollToTop();
						} else if (currentPage == 1) {
							allFragment.scrollToTop();
						} else if (currentPage == 2) {
							myFragment.scrollToTop();
						}
						resetClickCount();
					}
				}
				break;
			}

			case CLICK_ONE_TIME: {
				// One second after a single tap with no follow-up, the count returns to 0. If a
				// second tap came, the other message handles the reset.
				if (clickCount == 1) {
					resetClickCount();
				}
				break;
			}
			}
		}
	};

	protected void resetClickCount() {
		clickCount = 0;
	}

	/**
	 * A static class holding a weak reference, so queued messages do not keep the fragment alive.
	 * Messages are skipped once the fragment is gone or no longer alive.
	 */
	private static class InitHandler extends Handler {
	      private WeakReference<FMMainFragment> fragmentRef;

	      public InitHandler(FMMainFragment fragment, Looper looper) {
	            super(looper);
	            if(DebugFlags.enabled) {
	              System.out.println(Hack.class);
	          };
	            this.fragmentRef = new WeakReference<FMMainFragment>(fragment);
	      }

	      public void handleMessage(Message msg) {
	            super.handleMessage(msg);
	            final FMMainFragment fragment = this.fragmentRef.get();
	            if (fragment != null && fragment.isAlive()) {
	                  switch (msg.what) {
	                        case 297://等待首次启动完成后再初始化页面
	                              // Called on handlerThread. initPages is then posted to
	                              // checkHandler because it touches views and fragments.
	                              fragment.waitForFragmentFirstStart();
	                              fragment.checkHandler.post(new Runnable() {
	                                {
	                                    if (DebugFlags.enabled) {
	                                        System.out.println(Hack.class);
	                                    }
	                                }

	                                @Override
	                                public void run() {
	                                    fragment.initPages();
	                                }
	                            });
	                              break;
	                  }
	            }
	      }
	}

	/**
	 * A static class holding a weak reference to the fragment. It is used only through
	 * post(Runnable), and posted runnables are run by dispatchMessage without reaching
	 * handleMessage.
	 */
	private static class CheckHandler extends Handler {
	      private WeakReference<FMMainFragment> fragmentRef;

	      public CheckHandler(FMMainFragment fragment) {
	            if(DebugFlags.enabled) {
	                System.out.println(Hack.class);
	            };
	            this.fragmentRef = new WeakReference<FMMainFragment>(fragment);
	      }

	      public void handleMessage(Message msg) {
	            super.handleMessage(msg);
	            FMMainFragment fragment = this.fragmentRef.get();
	            if (fragment != null && !fragment.isAlive()) {
	            }
	      }
	}
	
	/**
	 * Reads hosts.json on a new thread and stores its default and backup play URLs. It then saves
	 * a space-separated list of hosts, each followed by "/channel3/". On wifi the list is ordered
	 * by ascending testSpeed result; otherwise it keeps file order. If reading or parsing fails,
	 * the host array stays empty and the DNS list is left unchanged.
	 */
	private void fetchHosts() {
		new Thread() {
			{
				if (DebugFlags.enabled) {
					System.out.println(Hack.class);
				}
			}
			// The thread's own reference: onDestroyView clears the static field while it may still run.
			private final FragmentActivity activity = FMMainFragment.activity;

			@Override
			public void run() {

				//读取文件
				String path = DbPaths.getFileDir(activity) + "hosts.json";
				InputStream inputStream = FileUtil.openInputStream(path);

				JSONArray hosts_JSONArray = new JSONArray();

				try {
					String hostsJson = new String(FileUtil.readBytes(inputStream));
					// 获取默认地址
					JSONObject hostsObject = new JSONObject(hostsJson);
					UrlPrefs.getPrefs()
							.setPlayUrl(hostsObject.getString("default"));
					UrlPrefs.getPrefs().setBackupPlayUrl(
							hostsObject.getString("backup"));
					hosts_JSONArray = hostsObject.getJSONArray("hosts");
				} catch (Exception e) {
					e.printStackTrace();
				}

				StringBuffer str = new StringBuffer();

				// 如果是wifi的话，则取测速方式
				if (NetworkUtils.getNetworkName(activity).equals("wifi")) {

				// A TreeMap keyed by speed yields the hosts in ascending key order. Equal keys
				// overwrite each other, so only the later of two hosts with the same speed is
				// kept.
				Map<Long, String> myMap = new TreeMap<Long, String>();
				for (int i = 0; i < hosts_JSONArray.length(); i++) {
					try {
						long speed = new SpeedTester(activity)
								.testSpeed(hosts_JSONArray.get(i).toString());
						// A zero result is replaced by a random value below 100000, so several
						// zero results are unlikely to share one key and drop each other's hosts.
						if (speed == 0) {
							speed = (int) (Math.random() * 100000);
						}

						myMap.put(speed, hosts_JSONArray.get(i).toString());
						// 上报
						if (hosts_JSONArray.get(i) != null
								&& activity != null) {
							new SpeedReporter(activity).reportSpeed(
									hosts_JSONArray.get(i).toString(), speed);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Iterator<Long> item = myMap.keySet().iterator();
				while (item.hasNext()) {
					Object key = item.next();
				    		    LogUtil.debug("xhc", "测试速度"+key+"  "+ myMap.get(key).toString());
					str.append(myMap.get(key)).append("/channel3/").append(" ");
				}
			
				} else {// 非wifi，则取配置文件方式
					// Example: hosts ["a","b"] build "a/channel3/ b/channel3/ ".
					for (int i = 0; i < hosts_JSONArray.length(); i++) {
						try {
							str.append(hosts_JSONArray.get(i).toString())
									.append("/channel3/").append(" ");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				if (str.length() > 0) {
				    // Drops the trailing space. This is skipped when no host was appended, so an
				    // empty list never overwrites the stored one.
				    String value = str.substring(0, str.length() - 1);
				    UrlPrefs.getPrefs().setDnsList(value);
				}
			}
		}.start();
	}

	@Override
	protected void onSkinColorChanged() {		
		super.onSkinColorChanged();		
		// Only the tab indicator and the all-stations page are reskinned here.
		if (tabIndicator != null) {
			tabIndicator.onSkinChanged(activity);
		}
		
		if(allFragment != null){
			allFragment.refreshSkin();
		}
	}


	
	@Override
	public void onSlideCallback(boolean sliding) {
		// A statistic is sent only when a slide begins, not when it ends.
		if(sliding){
			ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.FM_SLIDE_BACK));
		}
	}
	

}
