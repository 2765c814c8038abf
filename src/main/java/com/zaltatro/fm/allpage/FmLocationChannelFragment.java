/*
 * Shows the radio channels of one category, taken from the fragment arguments, as a list, and
 * plays the one the user taps. Loading is split between two handlers that pass message codes back
 * and forth. handleWorkerMessage does the blocking loads. dispatchMessage updates views and the
 * adapter. Code 66 loads the channel list and 68 delivers it, which queues 80 to split the ids
 * into batches. Codes 69 and 81 then take turns until every batch's song names are fetched. A
 * scroll that settles, or a refresh broadcast, queues 71, which fetches song names for the visible
 * rows only; playback callbacks and favourite broadcasts only refresh the rows.
 */
package com.zaltatro.fm.allpage;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jiajixin.nuwa.Hack;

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
import com.zaltatro.fm.data.ProgramListLoader;
import com.zaltatro.fm.data.RadioResult;
import com.zaltatro.fm.data.SongListLoader;
import com.zaltatro.fm.db.entity.Category;
import com.zaltatro.fm.nearpage.NearChannelAdapter;
import com.zaltatro.fm.play.playback.RadioListManager;
import com.zaltatro.fm.stats.KpiStatistics;
import com.zaltatro.resource.fm.FmIdRes;
import com.zaltatro.resource.fm.FmLayoutRes;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 查看全部同城频道
 */
public class FmLocationChannelFragment extends FmBaseWorkerFragment implements View.OnClickListener {

    private ImageButton backButton;
    private ImageButton menuButton;

    private TextView titleText;
    private View titleBar;

    /**
     * One of four sibling panels: loading, refresh, content and no-radio. showLoading,
     * showRefreshView and showContentView each make one visible and hide the other three.
     */
    private View contentLayout;

    private View loadingLayout;
    private View refreshLayout;
    private ImageView refreshImage;
    private View noRadioLayout;

    private ListView listView;
    /**
     * Created in onActivityCreated and shared with the adapter. The scroll listener calls into it
     * on every scroll-state change, and onDestroy makes its last calls.
     */
    private f imageLoader;
    private NearChannelAdapter radioAdapter;

    /**
     * Registered with AppStatistics in onActivityCreated and unregistered in onDestroy, so it must
     * stay the same object between the two calls.
     */
    private PlaybackCallback playbackCallback;

    /**
     * Null when the arguments carry no category; requestData then shows the refresh view instead
     * of loading.
     */
    private Category category;

    private View rootView;

    private String cityName;
    
    /**
     * One "*"-joined id string per batch of up to BATCH_SIZE entries, built on the worker thread
     * by splitIdsIntoBatches.
     */
    private ArrayList<String> batchIds;
    private int totalCount;
    /**
     * Number of strings in batchIds; message 69 stops the batch chain once batchIndex reaches it.
     */
    private int batchCount;
    /**
     * Index of the next batch to fetch. It is advanced on the UI side in case 81 and read by the
     * worker in case 69.
     */
    private int batchIndex;
    
    /**
     * Read only by case 71: when true, the visible-row fetch updates entries but sends no UI
     * refresh.
     */
    private Boolean paused = false;

    public FmLocationChannelFragment() {
        if (DebugFlags.enabled) {
            System.out.println(Hack.class);
        }
    }

    public Category getCategory() {
        return category;
    }

    /**
     * Expects an arguments Bundle. A missing "fm_location_category" key leaves category null,
     * which later routes to the refresh view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        Bundle bundle = getArguments();
        category = (Category)bundle.get("fm_location_category");
        
        rootView = inflater.inflate(FmLayoutRes.fm_fragment_location, container, false);

        contentLayout = rootView.findViewById(FmIdRes.fm_location_content);
        listView = (ListView)rootView.findViewById(FmIdRes.fm_location_listview);
        loadingLayout = rootView.findViewById(FmIdRes.fm_location_loading_layout);
        refreshLayout = rootView.findViewById(FmIdRes.fm_location_refresh_layout);
        refreshImage = (ImageView)rootView.findViewById(FmIdRes.fm_refresh_img);
        noRadioLayout = rootView.findViewById(FmIdRes.fm_location_no_radio_layout);

        backButton = (ImageButton)rootView.findViewById(FmIdRes.fm_common_title_back_image);
        titleText = (TextView)rootView.findViewById(FmIdRes.fm_common_title_txt);
        menuButton = (ImageButton)rootView.findViewById(FmIdRes.fm_common_title_menu);
        titleBar = rootView.findViewById(FmIdRes.fm_location_title_bar);
        // Counts ACTION_DOWN events on the title bar. The first tap posts a what=2 message after
        // 1000 ms that clears a lone tap. Each later tap posts a what=0 message after 100 ms that
        // carries the tap count. For example, two taps 300 ms apart: the second posts arg1=2, and
        // 100 ms later tapCount is still 2, so the list jumps to the top and the count resets. The
        // pending what=2 message then finds a count of 0 and does nothing.
        titleBar.setOnTouchListener(new View.OnTouchListener() {
            {
                if (DebugFlags.enabled) {
                    System.out.println(Hack.class);
                }
            }

        	@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					tapCount++;
					if (tapCount == 1) {
						Message msg = titleTapHandler.obtainMessage(2);
						msg.what = 2;
						msg.arg1 = tapCount;
						titleTapHandler.sendMessageDelayed(msg, 1000);
					} else if (tapCount > 1) {
						// 在滑动、或其他操作之后再双击title时，只跳到最顶部。
						Message msg = titleTapHandler.obtainMessage(0);
						msg.what = 0;
						msg.obj = v;
						msg.arg1 = tapCount;
						titleTapHandler.sendMessageDelayed(msg, 100);
					}
					break;
				default:
					break;
				}
				// Returning false leaves the event unconsumed, so the title bar's own touch
				// handling still runs.
				return false;
			}
        });
        ViewUtils.adjustTitleBar(rootView.findViewById(FmIdRes.fm_location_title_bar), getActivity(), 
        		rootView.findViewById(FmIdRes.fm_location_title_bar).getParent());

        return rootView;
    }

    /**
     * The adapter must exist before requestData runs, because requestData clears it. The receiver
     * is registered last, so its handlers never see a null adapter from this path.
     */
    @SuppressLint("HandlerLeak")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupHeader();

        cityName = SystemUtils.getCityName(getActivity());
        imageLoader = new f(getActivity(), "fm_radio_image");
        radioAdapter = new NearChannelAdapter(this, listView ,imageLoader, 3);
        listView.setAdapter(radioAdapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnScrollListener(scrollListener);

        playbackCallback = new PlaybackCallback(this);
        AppStatistics.registerCallback(playbackCallback);

        // request data
        showLoading();
        requestData();
        
        // 注册广播接收器
        IntentFilter filter = new IntentFilter();
        // The first action re-fetches song names for the visible rows. The second forwards a
        // favourite change to the adapter.
        filter.addAction("android.kugou.fm.msg.refresh.song.info");
        filter.addAction("KG_ACTION_COLLECT_DATA");
        BroadcastHelper.registerReceiver(collectReceiver, filter);
    }

    /**
     * The refresh image and the no-radio panel share the retry path in onClick. The title gets "台"
     * appended unless it already contains it anywhere: "交通" becomes "交通台", while "音乐台" is left as
     * it is.
     */
    private void setupHeader() {
        refreshImage.setOnClickListener(this);
        noRadioLayout.setOnClickListener(this);
        
        backButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        
        if(getCategory() != null){
            if(getCategory().getTitle().contains("台")){
                titleText.setText(getCategory().getTitle());
            }else{
                titleText.setText(getCategory().getTitle() + "台");
            }
        }
    }

    /**
     * Clears old rows first. Removing any pending 66 before sending one means repeated retries
     * queue a single channel-list load.
     */
    private void requestData() {
        if (getCategory() != null) {
            radioAdapter.clear();
            
            if (NetworkUtils.isNetworkAvailable(getActivity())) {
                workerHandler.removeMessages(66);
                workerHandler.sendEmptyMessage(66);

            } else {
                showRefreshView();
            }

        } else {
            showRefreshView();
        }
    }

    /**
     * Runs on the UI handler. The four playback codes posted by PlaybackCallback only redraw the
     * rows.
     */
    @Override
	protected void dispatchMessage(Message msg) {
        switch (msg.what) {
        case 13140:
        case 13141:
        case 13144:
        case 13145:
            refreshAdapter();
            break;
        case 68: {
            RadioResult radioResult = (RadioResult) msg.obj;
            if (radioResult.isSuccess()) {
                ArrayList<RadioEntry> listItems = radioResult.getRadios();
                // An empty successful result shows the no-radio view and starts no song fetch.
                if (listItems != null && listItems.size()>0) {
                    radioAdapter.addEntries(listItems);
                    radioAdapter.notifyDataSetChanged();
                    showContentView();
                    // 分批获取节目对应的歌曲信息
                    workerHandler.sendEmptyMessage(80);
                } else {
                    loadingLayout.setVisibility(View.GONE);
                    noRadioLayout.setVisibility(View.VISIBLE);
                }
            } else {
                showRefreshView();
            }
        } break;
        // Sent by the worker when the category is missing or the channel-list load fails.
        case 73:
            showRefreshView();
            break;
            
        // Sent by case 71 after the visible rows' song names were filled in.
        case 70:
            radioAdapter.notifyDataSetChanged();
            break;
        // Sent by case 69 after each batch, even a failed one. batchIndex is advanced here before
        // 69 is queued, so the worker reads the next index. The chain ends when 69 finds
        // batchIndex at batchCount and sends nothing.
        case 81:
            radioAdapter.notifyDataSetChanged();
            batchIndex ++ ;
            workerHandler.sendEmptyMessage(69);
            break;
        default:
            break;
        }
    }

    /**
     * Runs on the worker thread and does the blocking network loads. It reports back through
     * handler, whose messages reach dispatchMessage.
     */
    @Override
	protected void handleWorkerMessage(Message msg) {
        switch (msg.what) {
        case 66: {
            ProgramListLoader loader = new ProgramListLoader(getActivity(), getCategory().getCategoryId());
            if (getCategory() != null) {
                RadioResult listResult = loader.loadPrograms();
                if (listResult.isSuccess()) {
                    Message uiMsg = new Message();
                    uiMsg.what = 68;
                    uiMsg.obj = listResult;
                    waitForFragmentFirstStart();
                    // Drops an undelivered earlier result, so only the newest channel list reaches
                    // the UI.
                    handler.removeMessages(68);
                    handler.sendMessage(uiMsg);
                    
                } else {
                    handler.sendEmptyMessage(73);
                }
                
            } else {
                handler.sendEmptyMessage(73);
            }
            break;
        } 
        case 69:{
            try {
                ArrayList<RadioEntry> listItems = radioAdapter.getEntries();

                // Besides the last batch, an empty id string, an empty list or a missing batch
                // list also end the chain here, because no 81 is sent.
                if (batchIndex < batchCount && batchIds != null && listItems != null && listItems.size() > 0) {
                    String ids = batchIds.get(batchIndex);
                    if (!TextUtils.isEmpty(ids)) {
                        // Returns song entries keyed by radio id. The loop below walks the whole
                        // list, so entries outside this batch find no match and keep their current
                        // song name.
                        HashMap<Long, SongEntry> songMap = SongListLoader.getInstance().fetchSongs(ids);
                        
                        int size = listItems.size();
                        if (size > 0) {
                            for (int i = 0; i < size; i++) {
                                RadioEntry entry = listItems.get(i);
                                SongEntry sEntry = songMap.get(entry.getRadioId());
                                if (sEntry != null) {
                                    entry.setSongName(sEntry.getSongName());
                                }
                            }
                            handler.sendEmptyMessage(81);
                        }
                    }
                }


            } catch (Exception e) {
                // A failed batch still moves the chain on to the next one.
                handler.sendEmptyMessage(81);
            }
        }
            break;
          // 获取当前可见节目的歌曲信息
        case 71: {
            try {
                if(listView == null || radioAdapter == null){
                    
                    break;
                }
                int firstPos = listView.getFirstVisiblePosition();
                // The list has no header, so list positions are entry indexes.
                int lastPos = listView.getLastVisiblePosition();
                ArrayList<RadioEntry> listItems = radioAdapter.getEntries();

                if (listItems != null && listItems.size() > 0) {
                    // Joins the visible rows' ids. For rows 3 to 5 with ids 11, 12 and 13 this
                    // builds "11*12*13*", and the last "*" is then removed.
                    StringBuffer ids = new StringBuffer();
                    for (int i = firstPos; i <= lastPos; i++) {
                        ids.append(listItems.get(i).getRadioId()).append("*");
                    }
                    ids.deleteCharAt(ids.length()-1);
                    
                    String idString = ids.toString();
                    if (!TextUtils.isEmpty(idString)) {
                        HashMap<Long, SongEntry> songMap = SongListLoader.getInstance().fetchSongs(idString);
                        
                        int size = listItems.size();
                        if (size > 0) {
                            for (int i = 0; i < size; i++) {
                                RadioEntry entry = listItems.get(i);
                                SongEntry sEntry = songMap.get(entry.getRadioId());
                                if (sEntry != null) {
                                    entry.setSongName(sEntry.getSongName());
                                }
                            }
                            if(paused == false) {
                            	handler.sendEmptyMessage(70);
                            }
                            
                        }
                    }

                }
            } catch (Exception e) {
            }
        } break;
        // Builds the batches from the rows that case 68 just added, and starts the 69/81 chain
        // only when at least one batch exists.
        case 80: {
            ArrayList<RadioEntry> listItems = radioAdapter.getEntries();
            if (listItems != null && listItems.size() > 0) {
                // 分批加载
                batchIds = splitIdsIntoBatches(listItems);
                if (batchIds.size()>0) {
                    workerHandler.sendEmptyMessage(69);
                }
            }
        }
            break;
        default:
            break;
        }

    }

    /**
     * 将节目ID按每40项一批拼接
     */
    
    private static final int BATCH_SIZE = 40;
    /**
     * Also stores the result in batchIds and sets totalCount and batchCount. With 95 entries there
     * are 2 full batches of 40 ids, and the remainder of 15 becomes a third string, so batchCount
     * is 3. With 80 entries the remainder is 0 and batchCount is 2. An exception stops the
     * building, and whatever was added so far is returned.
     */
    private ArrayList<String> splitIdsIntoBatches(ArrayList<RadioEntry> listItems) {
        try {
            batchIds = new ArrayList<String>();
            totalCount = listItems.size();
            int fullBatches = totalCount / BATCH_SIZE;
            for (int i=0; i < fullBatches; i++) {
                StringBuffer ids = new StringBuffer();
                for (int j=0; j < BATCH_SIZE; j++) {
                    ids.append(String.valueOf(listItems.get(i*BATCH_SIZE+j).getRadioId())).append("*");
                }
                ids.deleteCharAt(ids.length()-1);
                batchIds.add(ids.toString());
            }
            
            int remainder = totalCount % BATCH_SIZE;
            if (remainder > 0) {
                StringBuffer ids = new StringBuffer();
                
                for (int j= 0; j < remainder; j++) {
                    ids.append(String.valueOf(listItems.get(fullBatches*BATCH_SIZE+j).getRadioId())).append("*");
                }
                ids.deleteCharAt(ids.length()-1);
                batchIds.add(ids.toString());
                batchCount = fullBatches + 1;
                
            } else {
                batchCount = fullBatches;
            }
            
        } catch (Exception e) {
        }
        return batchIds;
    }

    /**
     * index is a position in the adapter's displayed entries. The loop maps it to the position of
     * the same radio id in getOriginalEntries, keeping index if no id matches. That copied list
     * and position go to RadioListManager. Choosing the radio that is already playing or paused
     * sends PLAY_CURRENT_RADIO; any other choice goes to reportStatistics.
     */
    private void playChannelAt(int index, NearChannelAdapter adapter) {
        RadioEntry entry = adapter.getEntry(index);

        ArrayList<RadioEntry> listItems = new ArrayList<RadioEntry>();
        listItems.addAll(radioAdapter.getOriginalEntries());

        // 查找原始电台列表里面的位置
        int playIndex = index;
        for (int i = 0; i < listItems.size(); i++) {
            if (entry.getRadioId() == listItems.get(i).getRadioId()) {
                playIndex = i;
                break;
            }
        }

        if (AppStatistics.isPlaying() || AppStatistics.isPaused()) {
            if (listItems.get(playIndex).getRadioId() == AppStatistics.getCurrentRadioId()) {
                // 正在播放的数据节目没有变化
                ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.PLAY_CURRENT_RADIO));
            } else {
                reportStatistics();
            }
        } else {
            reportStatistics();
        }

        RadioListManager.getInstance().playRadio(getActivity(), listItems, playIndex);
    }

    /**
     * Picks the statistics key by the category id: 3 gets its own key and all others share one.
     */
    private void reportStatistics() {
        if (getCategory().getCategoryId() == 3) {
            ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.PLAY_NEW_RADIO_CATEGORY_3));
        } else {
            ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.PLAY_NEW_RADIO_OTHER_CATEGORY));
        }
    }

    /**
     * A retry shows loading at once, then re-checks 100 ms later. requestData runs when there is
     * no network, in which case it shows the refresh view itself, or when EnvironmentManager
     * reports online. Otherwise the offline tip and the refresh view are shown.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == FmIdRes.fm_refresh_img || id == FmIdRes.fm_location_no_radio_layout) {
            showLoading();
            v.postDelayed(new Runnable() {
                {
                    if (DebugFlags.enabled) {
                        System.out.println(Hack.class);
                    }
                }

                @Override
                public void run() {
                    if (!NetworkUtils.isNetworkAvailable(getActivity()) || EnvironmentManager.isOnline()) {
                        requestData();
                    } else {
                        ViewUtils.showOfflineTip(getActivity());
                        showRefreshView();
                    }

                }
            }, 100);

        } else if (id == FmIdRes.fm_common_title_back_image) {
            finish(true);

        } else if (id == FmIdRes.fm_common_title_menu) {
            showMenu(true);

        }
    }

    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        refreshLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.GONE);
        noRadioLayout.setVisibility(View.GONE);
    }

    private void showRefreshView() {
        loadingLayout.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
        noRadioLayout.setVisibility(View.GONE);
    }

    private void showContentView() {
        loadingLayout.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        noRadioLayout.setVisibility(View.GONE);
    }

    private void refreshAdapter() {
        radioAdapter.notifyDataSetChanged();
    }

    /**
     * Static and held through a WeakReference, so the registered callback does not keep a
     * destroyed fragment reachable. A cleared reference makes every callback a no-op. Each
     * non-empty callback posts a code that dispatchMessage answers with refreshAdapter.
     */
    private static class PlaybackCallback extends RemoteCallbackStub {

        private WeakReference<FmLocationChannelFragment> fragmentRef;

        public PlaybackCallback(FmLocationChannelFragment fragment) {
            if (DebugFlags.enabled) {
                System.out.println(Hack.class);
            }
            fragmentRef = new WeakReference<FmLocationChannelFragment>(fragment);
        }

        @Override
        public void onPlay() throws RemoteException {
            
        }

        @Override
        public void onPause() throws RemoteException {
            
        }

        @Override
        public void onBufferingEnd() throws RemoteException {
            FmLocationChannelFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.sendEmptyMessage(13140);
            }
        }

        @Override
        public void onCompletion() throws RemoteException {
            FmLocationChannelFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.sendEmptyMessage(13144);
            }
        }

        @Override
        public void onError(int position, int duration) throws RemoteException {
            FmLocationChannelFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.sendEmptyMessage(13145);
            }
        }

        @Override
        public void onBuffering() throws RemoteException {
            FmLocationChannelFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.sendEmptyMessage(13141);
            }
        }

    }

    /**
     * Plays the tapped row, then reports KPI 7.
     */
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        {
            if (DebugFlags.enabled) {
                System.out.println(Hack.class);
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            playChannelAt(position, radioAdapter);
            KpiStatistics.getInstance(getActivity()).reportKpi(7, 0L, 0L, 0, 0);
        }

    };


    // 列表滚动时
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        {
            if (DebugFlags.enabled) {
                System.out.println(Hack.class);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // A touch scroll cancels a pending delayed fetch. Only when the list rests idle for
            // 2000 ms with a network does delayedLoadTask queue the visible-row fetch.
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    workerHandler.removeCallbacks(delayedLoadTask);
                    imageLoader.e();
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    imageLoader.d();
                    break;
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    if (NetworkUtils.isNetworkAvailable(getActivity())) {
                        workerHandler.postDelayed(delayedLoadTask, 2000);
                    }
                    imageLoader.e();
                    break;

            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    };

    // 延时获取可见节目的歌曲信息
    private Runnable delayedLoadTask = new Runnable() {
        {
            if (DebugFlags.enabled) {
                System.out.println(Hack.class);
            }
        }

        @Override
        public void run() {
            // Removing a pending 71 first collapses several triggers into one fetch of the current
            // visible rows.
            workerHandler.removeMessages(71);
            workerHandler.sendEmptyMessage(71);

        }
    };

    /**
     * Exceptions from unregistering the receiver are ignored, so the image-loader cleanup after it
     * still runs.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(radioAdapter != null){
            radioAdapter.recycle();
        }
        AppStatistics.unregisterCallback(playbackCallback);
        if(collectReceiver != null){
            try {
                BroadcastHelper.unregisterReceiver(collectReceiver);
            } catch (Exception e) {
            }
        }
        
        if(imageLoader != null){
            imageLoader.c();
            imageLoader.f();
        }
    }

    /**
     * 用于收藏/取消收藏广播通知刷新UI
     */
    private BroadcastReceiver collectReceiver = new BroadcastReceiver() {
        {
            if (DebugFlags.enabled) {
                System.out.println(Hack.class);
            }
        }

        // A favourite change passes the "collect" flag (false if absent) and the source page (0 if
        // absent) to the adapter.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.kugou.fm.msg.refresh.song.info".equals(action)) {
                workerHandler.removeMessages(71);
                workerHandler.sendEmptyMessage(71);
            } else if ("KG_ACTION_COLLECT_DATA".equals(action)) {
                if(radioAdapter != null){
                    boolean isFavorite = intent.getBooleanExtra("collect", false);
                    int pageIndex = intent.getIntExtra("KG_COLLECT_FROM_WHERE_PAGE", 0);
                    radioAdapter.setFavourite(isFavorite, pageIndex);
                }
            }
        }
    };
    
    // 双击标题栏时滚动到列表顶部
    protected void resetTapCount() {
        tapCount = 0;
    }

    /**
     * Incremented by the title-bar touch listener; cleared by titleTapHandler through
     * resetTapCount.
     */
    private int tapCount = 0;
    private Handler titleTapHandler = new Handler() {
        {
            if (DebugFlags.enabled) {
                System.out.println(Hack.class);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // A message acts only if no tap arrived since it was posted. On a triple tap, the
            // second tap's message sees 2 against 3 and is ignored, and the third tap's message
            // sees 3 against 3 and scrolls to the top.
            int count = tapCount;
            int sentCount = msg.arg1;
            switch (msg.what) {
            case 0:
                if (sentCount == count) {
                    if (count >= 2) {
                        // 双击
                        if (listView != null && listView.getCount() > 0) {
                            listView.setSelection(0);
                        }
                        resetTapCount();
                    }
                }
                break;
            // Clears a single tap after a second, so a tap much later starts a new count instead
            // of forming a double tap.
            case 2:
                if (count == 1) {
                    resetTapCount();
                }
                break;
            }

        }
    };


}
