/*
 * Builds a radio browsing page: a list with a search header, a two-page category pager, and five
 * sections of channels, each capped at three entries. On creation, one RadioFetchThread per
 * category id (6, 1, 2, 4, 9) fetches a hot list and posts it to the worker handler, where
 * mergeRadioList stores it and counts the categories that have arrived. Once five have arrived,
 * the UI handler adds them to the adapter in a fixed order and shows the list. A worker-side chain
 * then fetches now-playing song names in batches of 40 ids, and a scroll-idle task refreshes the
 * names of visible rows. Player callbacks, a local broadcast receiver and click listeners all feed
 * the same two handlers, and the visibility of the loading, refresh and list views tracks the
 * state.
 */
package com.zaltatro.fm.nearpage;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.resource.fm.FmDrawableRes;
import com.zaltatro.resource.fm.FmIdRes;
import com.zaltatro.resource.fm.FmLayoutRes;
import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.common.broadcast.BroadcastHelper;
import com.zaltatro.common.environment.EnvironmentManager;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.module.fm.model.SongEntry;
import com.zaltatro.common.player.callback.RemoteCallbackStub;
import com.zaltatro.common.service.util.ServiceHelper;
import com.zaltatro.common.statistics.trace.StatisticsKey;
import com.zaltatro.common.statistics.trace.event.StatEvent;
import com.zaltatro.common.utils.NetworkUtils;
import com.zaltatro.common.utils.SystemUtils;
import com.zaltatro.common.utils.ViewUtils;
import com.zaltatro.common.volley.toolbox.f;
import com.zaltatro.fm.app.AppStatistics;
import com.zaltatro.fm.common.FmBaseWorkerFragment;
import com.zaltatro.fm.data.HotRadioFetcher;
import com.zaltatro.fm.data.ProgramListLoader;
import com.zaltatro.fm.data.RadioHotListFetcher;
import com.zaltatro.fm.data.RadioResult;
import com.zaltatro.fm.data.SongListLoader;
import com.zaltatro.fm.db.dao.CategoryDao;
import com.zaltatro.fm.db.entity.Category;
import com.zaltatro.fm.main.FMMainFragment;
import com.zaltatro.fm.play.playback.RadioListManager;
import com.zaltatro.fm.prefs.MessagePrefs;
import com.zaltatro.fm.search.SearchDialog;
import com.zaltatro.fm.stats.KpiStatistics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class FmNearFragment extends FmBaseWorkerFragment implements View.OnClickListener{

	/**
	 * Message codes: LOAD_RESULT, NO_RADIO, UPDATE_LISTVIEW, REFRASH_INFO and SHOW_LIST_STATE are
	 * handled in dispatchMessage; SHOW_RADIOS, SHOW_HOT_RADIOS, RADIO_FETCH_FINISH,
	 * LOAD_SONG_BATCH, LOAD_SONG_NAMES and SONGINFO are handled in handleWorkerMessage.
	 */
	protected static final int SHOW_RADIOS = 2;
	protected static final int SHOW_HOT_RADIOS = 19;
	protected static final int LOAD_RESULT = 4;
	protected static final int LOAD_SONG_BATCH = 5;
	protected static final int REFRASH_INFO = 6;
	private static final int SONGINFO = 7;
	private static final int NO_RADIO = 9;
	private static final int UPDATE_LISTVIEW = 17;
	private static final int SHOW_LIST_STATE = 20;
	/**
	 * Sent by PlayerStateListener on play, pause, completion and error; dispatchMessage treats all
	 * four the same way and redraws the list.
	 */
	private static final int StartSegment = 13140;
	private static final int Pause = 13141;
	private static final int Completion = 13144;
	private static final int Error = 13145;
	private static final int LOAD_SONG_NAMES = 16;
	private static final int RADIO_FETCH_FINISH = 18;
	/**
	 * Last full result from LOAD_RESULT, kept even when only its first arg1 entries are shown.
	 */
	private ArrayList<RadioEntry> allRadios;
	private ListView listView;
	private NearSectionAdapter listAdapter;
	private FmCategoryAdapter categoryAdapter;
	private String cityName;
	private f imageLoader;

	private View loadingLayout;
	private View refreshLayout ;
	private ImageView refreshImage;
	private View noRadioLayout;
	
	private View searchView;
	private View searchRadioView;
	private TextView searchRadioText;
	
	private LinearLayout categoryLayout;
	private FmCategoryViewPager categoryPager;
	private LinearLayout categoryOne;
	private LinearLayout categoryTwo;
	private ArrayList<View> categoryViews;
	private CircleFlowIndicator indicator;
	/**
	 * Index of the last tapped category tile, taken from the view tag; it is also the index into
	 * categoryNames.
	 */
	private int clickedCategory;
	
	/**
	 * Song-name batching state: idBatches holds the "*"-joined id strings, batchCount is their
	 * number, and batchIndex is the next batch that LOAD_SONG_BATCH will fetch.
	 */
	private ArrayList<String> idBatches;
	private int radioCount;
	private int batchCount;
	private int batchIndex;
	private SearchDialog searchDialog;
	private PlayerStateListener playerListener;
	private View rootView;
	
	private ArrayList<RadioEntry> musicRadios;
	private ArrayList<RadioEntry> newsRadios;
	private ArrayList<RadioEntry> entertainmentRadios;
	private ArrayList<RadioEntry> emotionRadios;
	private ArrayList<RadioEntry> lifeRadios;
	private ArrayList<NearSectionAdapter.CategoryHeader> sections;
	/**
	 * Number of categories whose stored list went from null or empty to filled in the current
	 * round; reaching 5 triggers the one-time display and a reset to 0.
	 */
	private int pendingCount;
	private Category currentCategory;
	/**
	 * True while the user drags the list; SONGINFO then updates the entries but skips the redraw
	 * message.
	 */
	private Boolean isScrolling=false;
	
	public FmNearFragment() 
	{
		if (DebugFlags.enabled) System.out.println(Hack.class);
	}

	/**
	 * Twelve titles indexed by the category tile tag (0 to 11); index 0 is used as is, and the
	 * others get a suffix in the click listener.
	 */
	private String[] categoryNames = {"热播榜", "新闻", "娱乐", "体育", "情感", "财经",
		"音乐", "外语", "交通", "生活", "方言", "网络"};

	/**
	 * Reads the saved province, substitutes a fixed default name when it is empty, and looks up
	 * the Category by that name; if the DAO finds nothing, it builds a Category with id 7 and the
	 * default title. Every path returns a non-null Category.
	 */
	public Category resolveCurrentCategory()
	{
		String city = MessagePrefs.getPrefs().getUserProvince();
		if (TextUtils.isEmpty(city))
		{
			city = "北京";
		}

		Category category = CategoryDao.getInstance().findByName(city);
		if (category == null)
		{
			category = new Category();
			category.setTitle("北京");
			category.setCategoryId(7);
		}

		return category;
	}

	public void setCategory(Category category)
	{
		currentCategory = category;
	}




	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{

		 // The search view and both category pages are inflated without a parent because they are
		 // attached later as list headers or pager pages, not to the root view.
		 rootView = inflater.inflate(FmLayoutRes.fm_near_fragment_test, container, false);

		listView = (ListView) rootView.findViewById(FmIdRes.fm_near_listview);
		
		loadingLayout = rootView.findViewById(FmIdRes.fm_near_loading_layout);
		refreshLayout = rootView.findViewById(FmIdRes.fm_near_refresh_layout);
		refreshImage = (ImageView) rootView.findViewById(FmIdRes.fm_refresh_img);
		noRadioLayout = rootView.findViewById(FmIdRes.fm_near_no_radio_layout);
		
		searchView = inflater.inflate(FmLayoutRes.fm_near_search_view, null, false);
		searchRadioView = searchView.findViewById(FmIdRes.fm_near_search_radio);
		searchRadioText = (TextView) searchView.findViewById(FmIdRes.fm_search_radio_text);
		
		categoryLayout = (LinearLayout) inflater.inflate(FmLayoutRes.fm_near_category, null, false);
		categoryPager = (FmCategoryViewPager) categoryLayout.findViewById(FmIdRes.fm_near_category_view_pager);
		categoryOne = (LinearLayout) inflater.inflate(FmLayoutRes.fm_near_category_one,null,false);
		categoryTwo = (LinearLayout) inflater.inflate(FmLayoutRes.fm_near_category_two,null,false);
		indicator = (CircleFlowIndicator) categoryLayout.findViewById(FmIdRes.fm_near_category_indicator);
		return rootView;
	}

	@Override
	@SuppressLint("HandlerLeak") 
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// Wiring happens here rather than in onCreateView because it needs the activity, the
		// handlers and the adapter, in this order: listeners, adapter, headers, player callback,
		// first load, broadcast receiver, then section headers.
		super.onActivityCreated(savedInstanceState);

		bindClickListeners();

		cityName = SystemUtils.getCityName(getActivity());



		imageLoader = new f(getActivity(), "fm_radio_image");
		listAdapter = new NearSectionAdapter(this, listView, imageLoader,1);
		// A zero-height header placed after the category pager, so the adapter rows start directly
		// below it.
		View spacer = new View(activity);
	    spacer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0));
            
		// Three headers are added (search, category pager, spacer) before setAdapter, as older
		// ListView versions require; itemClickListener subtracts this header count from the
		// clicked position.
		listView.addHeaderView(searchView);
		initCategoryViews();
		
		listView.addHeaderView(categoryLayout);
		addIgnoredView(categoryLayout);
		listView.addHeaderView(spacer);
	        listView.setAdapter(listAdapter);		
		
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnScrollListener(scrollListener);
		
		playerListener = new PlayerStateListener(this);
		
		AppStatistics.registerCallback(playerListener);
		
		// The loading view stays up until SHOW_LIST_STATE or a failure path switches to the list
		// or the refresh view.
		showLoadingState();
		loadRadioCategories(6,1,2,4,9);

		// 注册收藏广播
		IntentFilter filter = new IntentFilter();
		filter.addAction("KG_ACTION_COLLECT_DATA");
		BroadcastHelper.registerReceiver(localBroadcastReceiver, filter);
		// The five section headers follow the same category order (6, 1, 2, 4, 9) used for
		// fetching, for the display in RADIO_FETCH_FINISH and for reportCategoryClick, so a
		// section title lines up with its three channels.
		sections = new ArrayList<NearSectionAdapter.CategoryHeader>();

		NearSectionAdapter.CategoryClickListener musicListener = listAdapter.new CategoryClickListener(6, "音乐台", this);
		NearSectionAdapter.CategoryHeader musicHeader = listAdapter.new CategoryHeader("音乐精选", musicListener);
		sections.add(musicHeader);
		NearSectionAdapter.CategoryClickListener newsListener = listAdapter.new CategoryClickListener(1, "新闻台", this);
		NearSectionAdapter.CategoryHeader newsHeader = listAdapter.new CategoryHeader("新闻精选", newsListener);
		sections.add(newsHeader);

		NearSectionAdapter.CategoryClickListener entertainmentListener = listAdapter.new CategoryClickListener(2, "娱乐台", this);
		NearSectionAdapter.CategoryHeader entertainmentHeader = listAdapter.new CategoryHeader("娱乐精选", entertainmentListener);
		sections.add(entertainmentHeader);

		NearSectionAdapter.CategoryClickListener emotionListener = listAdapter.new CategoryClickListener(4, "情感台", this);
		NearSectionAdapter.CategoryHeader emotionHeader = listAdapter.new CategoryHeader("情感精选", emotionListener);
		sections.add(emotionHeader);
		NearSectionAdapter.CategoryClickListener lifeListener = listAdapter.new CategoryClickListener(9, "生活台", this);
		NearSectionAdapter.CategoryHeader lifeHeader = listAdapter.new CategoryHeader("生活精选", lifeListener);
		sections.add(lifeHeader);

		// Section headers are handed to the adapter here; the channels are added later by
		// showRadioList once all five fetches are merged.
		listAdapter.addCategories(sections);
	}
	
	private void bindClickListeners() {
		refreshImage.setOnClickListener(this);
		noRadioLayout.setOnClickListener(this);
		searchRadioView.setOnClickListener(this);
		searchRadioText.setText("搜索所有电台");

	}
	
	/**
	 * Each category page is a LinearLayout of row LinearLayouts; every child in every row gets
	 * categoryClickListener, which reads the tile's tag. The two pages become the pager's content,
	 * and the indicator is set up to match.
	 */
	private void initCategoryViews()
	{
		categoryViews = new ArrayList<View>();
		
		for (int i = 0; i < categoryOne.getChildCount(); i ++)
		{
			LinearLayout item = (LinearLayout) categoryOne.getChildAt(i);
			for (int j = 0; j < item.getChildCount(); j ++)
			{
				View category = item.getChildAt(j);
				category.setOnClickListener(categoryClickListener );
			}
		}
		categoryViews.add(categoryOne);
		
		for (int i = 0; i < categoryTwo.getChildCount(); i ++)
		{
			LinearLayout item = (LinearLayout) categoryTwo.getChildAt(i);
			for (int j = 0; j < item.getChildCount(); j ++)
			{
				View category = item.getChildAt(j);
				category.setOnClickListener(categoryClickListener );
			}
		}
		categoryViews.add(categoryTwo);
		
		categoryAdapter = new FmCategoryAdapter(categoryViews);
		categoryPager.setAdapter(categoryAdapter);

		indicator.setCircleFlowIndicatorCommonBitmap(BitmapFactory.decodeResource(
				getResources(), FmDrawableRes.fm_near_category_indicator_common));
		indicator.setCircleFlowIndicatorCurrentBitmap(BitmapFactory.decodeResource(
				getResources(), FmDrawableRes.fm_near_category_indicator_current));
		// Two, matching the two pages added to categoryViews above.
		indicator.setCount(2);

		categoryPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			{
				if (DebugFlags.enabled) System.out.println(Hack.class);
			}

			@Override
			public void onPageSelected(int position)
			{
				// Keeps the indicator dot in step with the selected pager page.
				indicator.setIndicatorOffset(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{

			}

			@Override
			public void onPageScrollStateChanged(int state)
			{

			}
		});
	}
	
	private View.OnClickListener categoryClickListener = new View.OnClickListener()
	{
		{
			if (DebugFlags.enabled) System.out.println(Hack.class);
		}

		// Ignores views without a tag. A tag of 0 to 11 records a statistics key for that category
		// and opens FmCategoryChannelFragment with the title and index in a Bundle. Any other
		// integer skips the statistics but still indexes categoryNames.
		public void onClick(View v)
		{
			if(v.getTag()==null)
				return;
			// The tag is parsed as a decimal integer from its string form, so a tag that is not a
			// number throws here.
			clickedCategory = Integer.valueOf(v.getTag().toString());
			switch(clickedCategory){
			case 0:
				ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.NEAR_CATEGORY_HOT_CLICK));				
				break;
			case 1:
				ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.NEAR_CATEGORY_NEWS_CLICK));			
				break;
			case 2:
				ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.NEAR_CATEGORY_ENTERTAINMENT_CLICK));
				break;
			case 3:
				ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.NEAR_CATEGORY_SPORT_CLICK));
				break;
			case 4:
				ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.NEAR_CATEGORY_EMOTION_CLICK));
				break;
			case 5:
				ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.NEAR_CATEGORY_FINANCE_CLICK));
				break;
			case 6:
				ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.NEAR_CATEGORY_MUSIC_CLICK));
				break;
			case 7:
				ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.NEAR_CATEGORY_FOREIGN_CLICK));
				break;
			case 8:
				ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.NEAR_CATEGORY_TRAFFIC_CLICK));
				break;
			case 9:
				ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.NEAR_CATEGORY_LIFE_CLICK));
				break;
			case 10:
				ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.NEAR_CATEGORY_DIALECT_CLICK));
				break;
			case 11:
				ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.NEAR_CATEGORY_WEB_CLICK));
				break;
			default:
				break;
			}
			// Example: a tag of 0 passes the first name unchanged, while a tag of 6 passes
			// categoryNames[6] followed by the suffix character.
			Bundle bundle = new Bundle();
			bundle.putString(
					"fm_near_category_title",
					clickedCategory == 0 ? categoryNames[clickedCategory] : categoryNames[clickedCategory] + "台");
			bundle.putInt("fm_near_category_index", clickedCategory);
			startFragment(FmCategoryChannelFragment.class, bundle);
		}
	};
	

	@Override
	protected void dispatchMessage(Message msg)
	{
		// Runs the UI-side updates that the worker and player paths request by message code.
		switch (msg.what)
		{

		case LOAD_RESULT:
		{
			RadioResult radioResult = (RadioResult) msg.obj;
			if (radioResult.isSuccess())
			{
				allRadios = radioResult.getRadios();
				ArrayList<RadioEntry> radios;
				// A non-zero arg1 limits the display to the first arg1 radios (SHOW_HOT_RADIOS
				// sends 30); SHOW_RADIOS leaves arg1 at 0, so the full list is shown. An empty
				// result changes nothing.
				if(msg.arg1 != 0){
					radios = radioResult.getFirstRadios(msg.arg1);
				}
				else{
					radios = allRadios;
				}
				if (radios != null && radios.size() > 0)
				{
					listAdapter.clearChannels();
					listAdapter.addChannels(radios);
					
					listAdapter.notifyDataSetChanged();

					showListState();
					// Once the channels are in the adapter, the worker builds id batches from them
					// and starts fetching song names.
					workerHandler.sendEmptyMessage(LOAD_SONG_NAMES);	
					
				}
			} else
			{
				showRefreshState();
			}
			
		}
		break;

		case NO_RADIO:
		{
			showRefreshState();
		}
			break;
		// All player events only redraw the list, so row state that depends on the player is
		// refreshed.
		case StartSegment:
		case Pause:
		case Completion:
		case Error:
		{
			notifyListChanged();
		}
			break;
		// Each finished batch redraws the list, advances batchIndex, and asks the worker for the
		// next batch; LOAD_SONG_BATCH stops the chain when batchIndex reaches batchCount.
		case UPDATE_LISTVIEW:
		{
			listAdapter.notifyDataSetChanged();
			batchIndex++;
			workerHandler.sendEmptyMessage(LOAD_SONG_BATCH);
			break;
		}
		case REFRASH_INFO:
		{
			listAdapter.notifyDataSetChanged();
		}
		break;
		case SHOW_LIST_STATE:
		{
			listAdapter.notifyDataSetChanged();
			showListState();
		}
		break;
	
		default:
			break;
		}
	}

	@Override
	protected void handleWorkerMessage(Message msg)
	{
		// Blocking network and database work triggered by message code; results go back to the UI
		// handler as messages or posted Runnables.
		switch (msg.what)
		{
		case SHOW_RADIOS:
		{
			// Loads the program list for the current category id; the null check that follows
			// cannot fail because resolveCurrentCategory always returns a Category.
			ProgramListLoader loader = new ProgramListLoader(getActivity(),
					resolveCurrentCategory().getCategoryId());
			if(resolveCurrentCategory()!=null){
				RadioResult radioResult = loader.loadPrograms();

				if (radioResult.isSuccess())
				{
					Message msgResult = new Message();
					msgResult.what = LOAD_RESULT;
					msgResult.obj = radioResult;
					FMMainFragment.instance.waitForFragmentFirstStart();
					// Drops any LOAD_RESULT still queued, so only this newest result is applied.
					// The handover first waits on
					// FMMainFragment.instance.waitForFragmentFirstStart().
					handler.removeMessages(LOAD_RESULT);
					handler.sendMessage(msgResult);
				} else
				{
					handler.sendEmptyMessage(NO_RADIO);
				}
			}else{
				handler.sendEmptyMessage(NO_RADIO);
			}
		}
			break;
		case RADIO_FETCH_FINISH: {
			RadioResult radioResult = (RadioResult) msg.obj;
			// arg1 carries the category id set by RadioFetchThread; an id outside 1, 2, 4, 6 and 9
			// is not stored, but the pendingCount check still runs.
			switch (msg.arg1){
				case 1:newsRadios = mergeRadioList(newsRadios, radioResult.getRadios());break;
				case 2:entertainmentRadios =  mergeRadioList(entertainmentRadios, radioResult.getRadios());break;
				case 4:emotionRadios = mergeRadioList(emotionRadios, radioResult.getRadios());break;
				case 6:musicRadios = mergeRadioList(musicRadios, radioResult.getRadios());break;
				case 9:lifeRadios = mergeRadioList(lifeRadios, radioResult.getRadios());break;
			}
			// pendingCount increases only when a category's stored list was null or empty before
			// its merge, so five distinct categories filled in this round trigger the display
			// once.
			if(pendingCount == 5){
				// 五个分类的请求都已返回，一次性展示
				handler.post(new Runnable() {
					{
						if (DebugFlags.enabled) System.out.println(Hack.class);
					}

					@Override
					public void run() {
							showRadioList(musicRadios );
							showRadioList(newsRadios);
							showRadioList(entertainmentRadios);
							showRadioList(emotionRadios);
							showRadioList(lifeRadios);
						handler.sendEmptyMessage(SHOW_LIST_STATE);
						// 发消息，获取电台正在播放的歌曲信息
						workerHandler.sendEmptyMessage(LOAD_SONG_NAMES);
					}
				});
				// Reset on the worker right after posting, so a later round counts again from
				// zero; the posted Runnable reads the five fields when it runs on the UI handler.
				pendingCount = 0;
			}

		}
			break;
		// Fetches song names for one batch of ids per message. UPDATE_LISTVIEW on the UI thread
		// advances batchIndex and posts LOAD_SONG_BATCH again, which walks through the batches
		// one by one until batchIndex reaches batchCount; a batch that fails moves on as well. The
		// chain stops early if a batch string is empty or the adapter has no channels.
		case LOAD_SONG_BATCH:
		{

			try{
				ArrayList<RadioEntry> radios = listAdapter.getChannels();
				// The chain continues only when there is a batch left, the batches were built, and
				// the adapter still has channels; otherwise no UPDATE_LISTVIEW is sent and the
				// chain stops.
				if(batchIndex < batchCount){
					if(idBatches!=null && radios!=null && radios.size()>0){
						String idStr = idBatches.get(batchIndex);
						if (!TextUtils.isEmpty(idStr))
						{
							HashMap<Long, SongEntry> map = SongListLoader.getInstance().fetchSongs(idStr);
							int size = radios.size();
							if (size > 0){
								for(int i = 0;i<size;i++){
									RadioEntry entry = radios.get(i);
									// The fetch result is keyed by radio id; channels missing from
									// it keep their current song name.
									SongEntry song = map.get(entry.getRadioId());
									if(song != null){
										entry.setSongName(song.getSongName());
									}
								}
								handler.sendEmptyMessage(UPDATE_LISTVIEW);
							}
						}
					}
				}
			}catch (Exception e) {
				// On a failure, UPDATE_LISTVIEW is still sent so batchIndex advances and the next
				// batch is tried.
				handler.sendEmptyMessage(UPDATE_LISTVIEW);
			}
		}
		break;
		case LOAD_SONG_NAMES:
		{
			ArrayList<RadioEntry> radios = listAdapter.getChannels();
			if(radios!=null && radios.size()>0){

				// buildIdBatches also sets batchCount; the chain starts from the current
				// batchIndex, which this case does not reset.
				idBatches = buildIdBatches(radios);
				if(idBatches.size()>0)
					workerHandler.sendEmptyMessage(LOAD_SONG_BATCH);
			}
		}
		break;
		// Refreshes song names only for the rows currently on screen: the visible list positions'
		// items that are channels (not list headers or section headers). The ids are joined with
		// "*", the same format buildIdBatches uses.
		case SONGINFO:
		{
			try
			{
				if (listView != null && listAdapter != null)
				{
					int start = listView.getFirstVisiblePosition();
					int end = listView.getLastVisiblePosition();
					ArrayList<RadioEntry> radios = listAdapter.getChannels();
					if(radios!=null && radios.size()>0){
						StringBuffer buff = new StringBuffer();
						for(int i = start;i<=end;i++){
							Object item = listView.getItemAtPosition(i);
							if (item instanceof RadioEntry) buff.append(((RadioEntry) item).getRadioId()).append("*");
						}
						// Removes the trailing "*" after the last id; with no visible channel the
						// buffer is empty and the exception is swallowed by the catch below, so
						// nothing is fetched.
						buff.deleteCharAt(buff.length() - 1);

						String idStr = buff.toString();
						if (!TextUtils.isEmpty(idStr))
						{
							HashMap<Long, SongEntry> map = SongListLoader.getInstance().fetchSongs(
									idStr);
							int size = radios.size();
							// 把获得的歌曲名设给对应的电台Item
							if (size > 0){
								for(int i = 0;i<size;i++){
									RadioEntry entry = radios.get(i);
									SongEntry song = map.get(entry.getRadioId());
									if(song != null){
										entry.setSongName(song.getSongName());
									}
								}
								// Entries are updated even during a drag, but the redraw waits;
								// the next idle state schedules another SONGINFO through
								// delayedRefreshTask.
								if( isScrolling == false )
									handler.sendEmptyMessage(REFRASH_INFO);
							}
						}
					}
				}
			} catch (Exception e)
			{
			}
		}
		break;
		case SHOW_HOT_RADIOS:
		{
			HotRadioFetcher fetcher = HotRadioFetcher.getInstance();
			if(resolveCurrentCategory()!=null){
				RadioResult radioResult = fetcher.fetchHotRadios();

				if (radioResult.isSuccess())
				{
					Message msgResult = new Message();
					msgResult.what = LOAD_RESULT;
					msgResult.obj = radioResult;
					// Caps the hot list at its first 30 entries when LOAD_RESULT is handled.
					msgResult.arg1 = 30;
					FMMainFragment.instance.waitForFragmentFirstStart();
					handler.removeMessages(LOAD_RESULT);
					handler.sendMessage(msgResult);
				} else
				{
					handler.sendEmptyMessage(NO_RADIO);
				}
			}else{
				handler.sendEmptyMessage(NO_RADIO);
			}
		}
			break;
		default:
			break;
		}
	}

	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
			{
		{
			if (DebugFlags.enabled) System.out.println(Hack.class);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id)
		{
			// Example: with the three headers, a tap on list position 5 becomes adapter position
			// 2; taps on headers give a negative value and are ignored.
			int pos = position - listView.getHeaderViewsCount();
			if (pos < 0 || pos >= listAdapter.getCount())
			{
				return;
			}

			playRadio(pos, listAdapter);	// 函数内独立统计
			KpiStatistics.getInstance(getActivity()).reportKpi(7, 0, 0, 0, 0);
		}
			};

			/**
			 * Plays the tapped channel with every adapter channel as the playlist, so next and
			 * previous move through the whole page, and records which statistics event applies to
			 * the tap.
			 */
			private void playRadio(int position,NearSectionAdapter adapter)
			{
				RadioEntry entry = (RadioEntry) adapter.getItem(position);

				//把所有电台加入播放列表，方便用户上一个、下一个
				ArrayList<RadioEntry> entryList = new ArrayList<RadioEntry>();
				entryList.addAll(listAdapter.getAllChannels());
				int index = position;
				// Finds the tapped entry in the full channel list by radio id; if no id matches,
				// index keeps the adapter position.
				for (int i = 0; i < entryList.size(); i ++)
				{
					if (entry.getRadioId() == entryList.get(i).getRadioId())
					{
						index = i;
						break;
					}
				}
				// Tapping the radio that is already playing or paused records a separate event;
				// any other tap is counted against its section by reportCategoryClick.
				if(AppStatistics.isPlaying() || AppStatistics.isPaused()){
					if(entryList.get(index).getRadioId()==AppStatistics.getCurrentRadioId()){
						ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.NEAR_RADIO_PLAYING_CLICK));
					}else{
						reportCategoryClick(index);
					}
				} else {
					reportCategoryClick(index);
				}
				// The copied list is handed over, so later clearChannels calls on the adapter do
				// not change the playlist that was passed in.
				RadioListManager.getInstance().playRadio(getActivity(), entryList, index);

			}

			private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener()
	{
		{
			if (DebugFlags.enabled) System.out.println(Hack.class);
		}


		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount)
		{



		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			// A drag cancels any pending visible-row refresh; returning to idle schedules one 2000
			// ms later if a network is available, so song names are fetched only after scrolling
			// settles.
			switch (scrollState)
			{
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				isScrolling = true;
				workerHandler.removeCallbacks(delayedRefreshTask);
				imageLoader.e();
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				isScrolling = false;
				if(NetworkUtils.isNetworkAvailable(getActivity())){
					workerHandler.postDelayed(delayedRefreshTask, 2000);
				}
				imageLoader.e();
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				imageLoader.d();
				break;
			}
		}
	};

	/**
	 * Replaces any queued SONGINFO with a single new one, so repeated idle states within the delay
	 * lead to one fetch.
	 */
	private final Runnable delayedRefreshTask = new Runnable()
	{
		{
			if (DebugFlags.enabled) System.out.println(Hack.class);
		}

		@Override
		public void run()
		{
			workerHandler.removeMessages(SONGINFO);
			workerHandler.sendEmptyMessage(SONGINFO);

		}
	};

	/**
	 * Public entry point for the same refresh; it does nothing before workerHandler exists.
	 */
	public void refreshVisibleSongInfo()
	{
		if (workerHandler != null)
		{
			workerHandler.removeMessages(SONGINFO);
			workerHandler.sendEmptyMessage(SONGINFO);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == FmIdRes.fm_refresh_img || id == FmIdRes.fm_near_no_radio_layout){
			showLoadingState();
			v.postDelayed(new Runnable() {
				{
					if (DebugFlags.enabled) System.out.println(Hack.class);
				}

				@Override
				public void run() {
					// The network check runs 100 ms after the loading state is shown. A connection
					// in offline mode gets the offline tip and returns to the refresh state, and
					// every other case reloads. This rule is separate from the one in
					// loadRadioCategories.
					if(NetworkUtils.isNetworkAvailable(getActivity()) && !EnvironmentManager.isOnline()){
						ViewUtils.showOfflineTip(getActivity());
						showRefreshState();
					}else {
						loadRadioCategories(6,1,2,4,9);
					}
				}
			},100);

		}else if(id == FmIdRes.fm_near_search_radio){

			// The dialog is created on first use and reused on later taps.
			if (searchDialog == null)
			{
				searchDialog = new SearchDialog(getActivity(), -1,FMMainFragment.instance.getRootLayout(), true);
			}

			searchDialog.show();
			KpiStatistics.getInstance(getActivity()).reportKpi(4, 0, 0, 0, 0);	// 统计电台搜索单击
			KpiStatistics.getInstance(getActivity()).reportKpi(7, 0, 0, 0, 0);	// 统计搜索单击
		}

	}
	
	/**
	 * Exactly one of the four state views is visible in each of the three show*State methods; this
	 * one shows only the loading view.
	 */
	private void showLoadingState(){
		loadingLayout.setVisibility(View.VISIBLE);
		refreshLayout.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		noRadioLayout.setVisibility(View.GONE);
	}
	/**
	 * Besides switching to the refresh view, clears every stored category list, pendingCount and
	 * the adapter's channels, so the next fetch round starts empty.
	 */
	private void showRefreshState(){
		loadingLayout.setVisibility(View.GONE);
		refreshLayout.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		noRadioLayout.setVisibility(View.GONE);

		// Without these resets, mergeRadioList would not count categories that already hold a list
		// and pendingCount could not reach 5.
		musicRadios = null;
		newsRadios = null;
		entertainmentRadios = null;
		emotionRadios = null;
		lifeRadios = null;
		pendingCount = 0;
		listAdapter.clearChannels();
	}
	/**
	 * An empty or null category list sends NO_RADIO, which switches to the refresh state, and
	 * resets pendingCount.
	 */
	private void showRadioList(ArrayList<RadioEntry> list) {
		if (list != null && list.size() > 0) {
			listAdapter.addChannels(list);
		}else{
			handler.sendEmptyMessage(NO_RADIO);
			pendingCount = 0;
		}
	}

	/**
	 * Jumps back to the first row before the list becomes visible.
	 */
	private void showListState() {
		listView.setSelection(0);
		loadingLayout.setVisibility(View.GONE);
		refreshLayout.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		noRadioLayout.setVisibility(View.GONE);
	}
	private void notifyListChanged() {
		listAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Releases the adapter and unregisters the player callback and the broadcast receiver
	 * registered in onActivityCreated; any exception from unregistering is ignored.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (listAdapter != null){
			listAdapter.release();
		}
		AppStatistics.unregisterCallback(playerListener);
		// 注销广播
		if (localBroadcastReceiver != null){
			try {
				BroadcastHelper.unregisterReceiver(localBroadcastReceiver);
			}catch (Exception e){

			}

		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(imageLoader != null){
			imageLoader.c();
			imageLoader.f();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Starts one fetch thread per category id. Fetching happens only when a network is available
	 * and either the network type is 2 or the app is online; otherwise the refresh state
	 * is shown. Queued RADIO_FETCH_FINISH messages are removed first, so results from an earlier
	 * round are not merged into this one.
	 */
	private void loadRadioCategories(int...categories) {
		// Returns quietly if called before onCreateView has set up the views.
		if(refreshLayout==null || listView==null)
			return;
		if (NetworkUtils.isNetworkAvailable(getActivity())) {
			if (NetworkUtils.getNetworkType(getActivity()) == NetworkUtils.TYPE_WIFI || EnvironmentManager.isOnline()){
				workerHandler.removeMessages(RADIO_FETCH_FINISH);
				for (int i = 0; i < categories.length; i++) {
					new RadioFetchThread(categories[i]).start();
				}
			}else{
				showRefreshState();
			}
		} else {
			showRefreshState();
		}
	}

	/**
	 * Handles two actions: a location change reloads the current category's programs after a 600
	 * ms delay, and the collect action passes the collected flag and source page to the adapter.
	 */
	private final BroadcastReceiver localBroadcastReceiver = new BroadcastReceiver()
	{
		{
			if (DebugFlags.enabled) System.out.println(Hack.class);
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("android.kugou.fm.locatinchange".equals(action))
			{
				// The reload is posted to the UI handler; the province is read again inside the
				// Runnable, when it runs.
				handler.postDelayed(new Runnable()
				{
					{
						if (DebugFlags.enabled) System.out.println(Hack.class);
					}

					@Override
					public void run()
					{
						String cityName = MessagePrefs.getPrefs().getUserProvince();
						if(TextUtils.isEmpty(cityName)){
							cityName = "北京";
						}
						currentCategory = CategoryDao.getInstance().findByName(cityName);
						if (currentCategory != null)
						{
							// The song-name batch position is rewound before the reload, so
							// batches for the new channel list start from the first one.
							batchIndex = 0;
							reloadPrograms();
						}
					}
				},600);
			}else if("KG_ACTION_COLLECT_DATA".equals(action)){
				if(listAdapter!=null){
					// Missing extras default to page 0 and a collected flag of false.
					int pagefrom = intent.getIntExtra("KG_COLLECT_FROM_WHERE_PAGE", 0);
					listAdapter.setCollectedState(intent.getBooleanExtra("collect", false),pagefrom);
				}
			}

		}

	};
	/**
	 * Clears and redraws the list, then asks the worker for SHOW_RADIOS, dropping any queued one,
	 * if a network is available; otherwise shows the refresh state.
	 */
	private void reloadPrograms()
	{
		Category category = resolveCurrentCategory();
		if (category != null)
		{
			listAdapter.clearChannels();
			listAdapter.notifyDataSetChanged();
			if(NetworkUtils.isNetworkAvailable(getActivity())){
				workerHandler.removeMessages(SHOW_RADIOS);
				workerHandler.sendEmptyMessage(SHOW_RADIOS);
			}else {
				showRefreshState();
			}

		}else{
			showRefreshState();
		}
	}

	/**
	 * Returns the new list for the caller to store in its category field; a null or empty new list
	 * stores null and sends NO_RADIO. pendingCount is bumped only when the previous list was null
	 * or empty, before any replacement. It is synchronized on the fragment.
	 */
	private synchronized ArrayList<RadioEntry> mergeRadioList(ArrayList<RadioEntry> allEntry, ArrayList<RadioEntry> temp) {
		if (allEntry == null || allEntry.size() <= 0){
			pendingCount++;
		}

		if (temp != null && temp.size() > 0){
			allEntry = temp;
		} else{
			allEntry = null;
			handler.sendEmptyMessage(NO_RADIO);
		}

		return allEntry;
	}

	//40个电台id为一组，用"*"连接成字符串，生成ArrayList<String>
	private ArrayList<String> buildIdBatches(ArrayList<RadioEntry> radios){
		try{
			idBatches = new ArrayList<String>();
			radioCount = radios.size();
			int groups = radioCount/40;
			for(int i=0;i<groups;i++){
				StringBuffer buff = new StringBuffer();
				for(int j=0;j<40;j++){
					buff.append(String.valueOf(radios.get(i*40+j).getRadioId())).append("*");
				}
				buff.deleteCharAt(buff.length() - 1);
				idBatches.add(buff.toString());
			}
			int remain = radioCount%40;
			if(remain>0){
				StringBuffer buff = new StringBuffer();
				for(int i=0;i<remain;i++){
					buff.append(String.valueOf(radios.get(groups*40+i).getRadioId())).append("*");
				}
				buff.deleteCharAt(buff.length() - 1);
				idBatches.add(buff.toString());
				batchCount = groups + 1;
			} else {
				batchCount = groups;
			}
		}catch(Exception e){
		}finally{
			// The return in finally returns idBatches even after an exception, together with
			// whatever batches were built before it.
			return idBatches;
		}
	}

	/**
	 * Scrolls the list, including its headers, back to the top.
	 */
	public void scrollToTop()
	{
		if (listView != null)
		{
			listView.setSelectionFromTop(0, 0);
		}
	}

	@Override
	protected void onSkinBgChanged() {
		super.onSkinBgChanged();
	}

	/**
	 * Reloads only when the page is in the refresh state (refresh view visible, list gone) and the
	 * same network rule as loadRadioCategories allows fetching.
	 */
	public void retryLoadIfNeeded() {
		if (refreshLayout != null && refreshLayout.getVisibility()==View.VISIBLE && listView != null &&listView.getVisibility()==View.GONE ) {
			if (NetworkUtils.isNetworkAvailable(getActivity())) {
				if (NetworkUtils.getNetworkType(getActivity()) == NetworkUtils.TYPE_WIFI || EnvironmentManager.isOnline()) {
					showLoadingState();
					loadRadioCategories(6, 1, 2, 4, 9);
				}
			}
		}
	}

	/**
	 * Fetches one category's hot list off the UI thread and passes a trimmed result to the worker
	 * handler as RADIO_FETCH_FINISH with the category id in arg1.
	 */
	class RadioFetchThread extends Thread {

		private int categoryId;
		public RadioFetchThread(int categoryId){
			if (DebugFlags.enabled) System.out.println(Hack.class);

			this.categoryId = categoryId;
		}

		@Override
		public void run() {
			RadioHotListFetcher fetcher = RadioHotListFetcher.getInstance();
			if (resolveCurrentCategory() != null) {
				RadioResult radioResult = fetcher.fetchHotList(categoryId);
				if (radioResult.isSuccess()) {
					Message msgResult = workerHandler.obtainMessage(RADIO_FETCH_FINISH);
					// Each section shows three channels (NearSectionAdapter's groups of four rows).
					radioResult.setRadios(radioResult.getFirstRadios(3));
					msgResult.obj = radioResult;

					msgResult.arg1 = categoryId;
					workerHandler.sendMessage(msgResult);
				} else {
					// A failed fetch switches the page to the refresh state through NO_RADIO, even
					// if the other categories succeed.
					handler.sendEmptyMessage(NO_RADIO);
				}
			} else {
				handler.sendEmptyMessage(NO_RADIO);
			}
		}
	}

	public FmCategoryViewPager getCategoryPager() {
		return categoryPager;
	}

	public CircleFlowIndicator getIndicator() {
		return indicator;
	}

	/**
	 * Player callback registered with AppStatistics; it turns player events into the fragment's
	 * message codes so dispatchMessage can redraw the list.
	 */
	private static class PlayerStateListener extends RemoteCallbackStub
	{
		
		/**
		 * A weak reference, so the registered callback does not keep a destroyed fragment
		 * reachable; events arriving after collection are dropped.
		 */
		private WeakReference<FmNearFragment> fragmentRef;
		
		public PlayerStateListener(FmNearFragment fragment)
		{
			if (DebugFlags.enabled) System.out.println(Hack.class);
			fragmentRef = new WeakReference<FmNearFragment>(fragment);
		}
		
		@Override
		public void onBuffering() throws RemoteException {
			// Buffering start and end are only logged, with no message sent.
			Log.d("jdoe", "onBufferingStart");
		}

		@Override
		public void onBufferingEnd() throws RemoteException {
			Log.d("jdoe", "onBufferingEnd");
		}

		@Override
		public void onPlay() throws RemoteException 
		{
			Log.d("jdoe", "onPlay");
			FmNearFragment fragment = fragmentRef.get();
			if (fragment != null)
			{
				// Each forwarded event becomes an empty message with one of the player codes.
				fragment.sendEmptyMessage(StartSegment);
			}
		}

		@Override
		public void onCompletion() throws RemoteException 
		{
			Log.d("jdoe", "onCompletion");
			FmNearFragment fragment = fragmentRef.get();
			if (fragment != null)
			{
				fragment.sendEmptyMessage(Completion);
			}
		}

		@Override
		public void onError(int what, int extra) throws RemoteException 
		{
			Log.d("jdoe", "onError");
			FmNearFragment fragment = fragmentRef.get();
			if (fragment != null)
			{
				fragment.sendEmptyMessage(Error);
			}
		}

		@Override
		public void onPause() throws RemoteException 
		{
			Log.d("jdoe", "onPause");
			FmNearFragment fragment = fragmentRef.get();
			if (fragment != null)
			{
				fragment.sendEmptyMessage(Pause);
			}
		}
		
	};

    // 按列表位置所在的分类统计电台点击，每个分类占3个位置
    private void reportCategoryClick(int position) {
		// Maps a playlist index to its section, three entries per section in display order.
		// Example: index 7 falls in 6 to 8, giving category 2 (entertainment); indexes 0 to 2 stay
		// music (6). Any index of 12 or more, or below 0, lands in the final else and becomes 9.
		int categoryId = 6;
		if(position < 0 || position >= 3)
		{
			if(position >= 3 && position < 6)
			{
				categoryId = 1;
			}else if(position >= 6 && position < 9)
			{
				categoryId = 2;
			}else if(position >= 9 && position < 12)
			{
				categoryId = 4;
			}else
			{
				categoryId = 9;
			}
		}
		
		// Each of the five section ids records its own radio-click statistics key.
		switch (categoryId) {
		case 1:
			ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.NEAR_NEWS_RADIO_CLICK));
			break;
		case 2:
			ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.NEAR_ENTERTAINMENT_RADIO_CLICK));
			break;
		case 4:
			ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.NEAR_EMOTION_RADIO_CLICK));
			break;
		case 6:
			ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.NEAR_MUSIC_RADIO_CLICK));
			break;
		case 9:
			ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.NEAR_LIFE_RADIO_CLICK));
			break;
		default:
			break;
		}
	}

}
