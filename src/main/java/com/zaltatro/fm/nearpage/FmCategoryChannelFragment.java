/*
 * Shows one category's radio stations in a list, loads their current song names in batches, and
 * starts playback when a row is tapped. Loading passes back and forth between two handlers.
 * Fetching runs in handleWorkerMessage (codes 66, 80, 69, 71), and view updates run in
 * dispatchMessage (68, 73, 70, 81 and player events), with each step posting the next code. Both
 * sides read the adapter's entry list, while songKeys, batchIndex and batchCount track batch
 * progress. onActivityCreated must follow onCreateView, because it wires the views found there and
 * starts the first load.
 */
package com.zaltatro.fm.nearpage;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;

import cn.jiajixin.nuwa.Hack;

import com.zaltatro.android.support.hotfix.DebugFlags;
import com.zaltatro.common.broadcast.BroadcastHelper;
import com.zaltatro.common.environment.EnvironmentManager;
import com.zaltatro.common.module.fm.model.RadioEntry;
import com.zaltatro.common.module.fm.model.SongEntry;
import com.zaltatro.common.utils.NetworkUtils;
import com.zaltatro.common.player.callback.RemoteCallbackStub;
import com.zaltatro.common.service.util.ServiceHelper;
import com.zaltatro.common.statistics.trace.StatisticsKey;
import com.zaltatro.common.statistics.trace.event.StatEvent;
import com.zaltatro.common.utils.AppUtils;
import com.zaltatro.common.utils.ViewUtils;
import com.zaltatro.common.volley.toolbox.f;
import com.zaltatro.fm.app.AppStatistics;
import com.zaltatro.fm.common.FmBaseWorkerFragment;
import com.zaltatro.fm.data.HotRadioFetcher;
import com.zaltatro.fm.data.RadioResult;
import com.zaltatro.fm.data.SongListLoader;
import com.zaltatro.fm.data.TypeRadioFetcher;
import com.zaltatro.fm.main.FMMainFragment;
import com.zaltatro.fm.play.playback.RadioListManager;
import com.zaltatro.fm.stats.KpiStatistics;
import com.zaltatro.resource.fm.FmIdRes;
import com.zaltatro.resource.fm.FmLayoutRes;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class FmCategoryChannelFragment extends FmBaseWorkerFragment implements
        OnClickListener {

    private View rootView;
    private View contentLayout;
    private View loadingLayout;
    private View refreshLayout;
    private View noRadioLayout;
    private Button refreshButton;
    private ListView listView;
    private NearChannelAdapter adapter;

    private BroadcastReceiver scrollToTopReceiver;// 滚动到顶部监听
    /**
     * Registered with AppStatistics in onActivityCreated and unregistered in onDestroy.
     */
    private PlayerCallback playerCallback;
    private String title;
    /**
     * Stations passed in through the arguments. When this is null, case 66 fetches the stations
     * instead of trimming this list.
     */
    private ArrayList<RadioEntry> entries;
    /**
     * Category index from the arguments. 0 selects the hot fetcher and a limit of 50, other values
     * select the typed fetcher or a limit of 30, and the index also picks the play statistic key.
     */
    private int category;
    private String cachePath;
    /**
     * When true, a visible-row refresh still writes song names into the entries but does not send
     * 70, so the list is not redrawn.
     */
    private Boolean suppressRefresh = false;
    /**
     * Compared with arg1 of message 0. In this class it is written only by resetLoadState, which
     * sets it to 0.
     */
    private int loadState = 0;
    /**
     * One key per batch of up to 40 stations. batchIndex is the next batch to fetch and batchCount
     * is how many keys exist.
     */
    private ArrayList<String> songKeys;
    private int batchIndex;
    private int batchCount;
    /**
     * Station count at the time the batches were last built.
     */
    private int totalCount;
    private f imageCache;

    public FmCategoryChannelFragment() {
        if (DebugFlags.enabled) {
            System.out.println(Hack.class);
        }
    }

    private final OnItemClickListener itemClickListener = new OnItemClickListener() {
        {
            if (DebugFlags.enabled) {
                System.out.println(Hack.class);
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // Plays the tapped row, then reports a KPI event for the tap.
            playRadioAt(position, adapter);
            KpiStatistics.getInstance(getActivity()).reportKpi(
                    7, 0L, 0L, 0, 0);
        }
    };

    private OnScrollListener scrollListener = new OnScrollListener() {
        {
            if (DebugFlags.enabled) {
                System.out.println(Hack.class);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Touching the list cancels any pending delayed refresh, and coming to rest schedules
            // one 2 s later when online. So only a list left still for 2 s refreshes the song
            // names of its visible rows, and a drag or fling in between restarts the wait.
            switch (scrollState) {
            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                workerHandler.removeCallbacks(delayedLoadTask);
                imageCache.e();
                break;
            case OnScrollListener.SCROLL_STATE_IDLE:
                if (NetworkUtils.isNetworkAvailable(getActivity()))
                    workerHandler.postDelayed(delayedLoadTask, 2000);
                imageCache.e();
                break;
            case OnScrollListener.SCROLL_STATE_FLING:
                imageCache.d();
                break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    private Runnable delayedLoadTask = new Runnable() {
        {
            if (DebugFlags.enabled) {
                System.out.println(Hack.class);
            }
        }

        @Override
        public void run() {
            // Dropping any queued 71 before sending a new one leaves at most one visible-row
            // refresh pending, however often this runs.
            workerHandler.removeMessages(71);
            workerHandler.sendEmptyMessage(71);
        }
    };

    private BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        {
            if (DebugFlags.enabled) {
                System.out.println(Hack.class);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // A song-info broadcast refreshes the visible rows at once, skipping the 2 s scroll
            // delay. A collect broadcast passes its flag (default false) and its source page
            // (default 0) to the adapter.
            if ("android.kugou.fm.msg.refresh.song.info"
                    .equals(action)) {
                workerHandler
                        .removeMessages(71);
                workerHandler.sendEmptyMessage(71);
            } else if ("KG_ACTION_COLLECT_DATA".equals(action)) {
                if (adapter != null) {
                    adapter.setFavourite(
                            intent.getBooleanExtra("collect",
                                    false),
                            intent.getIntExtra("KG_COLLECT_FROM_WHERE_PAGE", 0));
                }
            }
        }
    };

    /**
     * Forwards player events to the fragment as message codes, and dispatchMessage turns each of
     * them into an adapter redraw. Play and pause send nothing. The weak reference lets the
     * fragment be collected while this stub is still registered, and events that arrive after that
     * are dropped.
     */
    private static class PlayerCallback extends RemoteCallbackStub {

        private WeakReference<FmCategoryChannelFragment> fragmentRef;

        public PlayerCallback(FmCategoryChannelFragment fragment) {
            if (DebugFlags.enabled) {
                System.out.println(Hack.class);
            }
            fragmentRef = new WeakReference<FmCategoryChannelFragment>(fragment);
        }

        @Override
        public void onPlay() throws RemoteException {
        }

        @Override
        public void onPause() throws RemoteException {
        }

        @Override
        public void onBufferingEnd() throws RemoteException {
            FmCategoryChannelFragment fragment = fragmentRef.get();
            if (fragment != null)
                fragment.sendEmptyMessage(13140);
        }

        @Override
        public void onCompletion() throws RemoteException {
            FmCategoryChannelFragment fragment = fragmentRef.get();
            if (fragment != null)
                fragment.sendEmptyMessage(13144);

        }

        @Override
        public void onError(int current, int duration)
                throws RemoteException {
            FmCategoryChannelFragment fragment = fragmentRef.get();
            if (fragment != null)
                fragment.sendEmptyMessage(13145);
        }

        @Override
        public void onBuffering() throws RemoteException {
            FmCategoryChannelFragment fragment = fragmentRef.get();
            if (fragment != null)
                fragment.sendEmptyMessage(13141);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Requires the fragment's arguments to be set. The list extra may be absent, which leaves
        // entries null and makes case 66 fetch from the network.
        Bundle bundle = getArguments();
        title = bundle.getString("fm_near_category_title");
        entries = bundle.getParcelableArrayList("fm_near_category_list");
        category = bundle.getInt("fm_near_category_index");
        rootView = inflater.inflate(FmLayoutRes.fm_fragment_category, container,
                false);
        contentLayout = rootView.findViewById(FmIdRes.fm_location_content);
        listView = (ListView) rootView
                .findViewById(FmIdRes.fm_location_listview);

        loadingLayout = rootView
                .findViewById(FmIdRes.fm_location_loading_layout);
        refreshLayout = rootView
                .findViewById(FmIdRes.fm_location_refresh_layout);
        refreshButton = (Button) rootView.findViewById(FmIdRes.btn_refresh);
        noRadioLayout = rootView
                .findViewById(FmIdRes.fm_location_no_radio_layout);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This receiver is registered only while the fragment is resumed and is unregistered in
        // onPause. It is created in onActivityCreated, which runs before the first onResume.
        IntentFilter scrollFilter = new IntentFilter();
        scrollFilter.addAction("action_radio_top");
        BroadcastHelper.registerReceiver(scrollToTopReceiver,
                scrollFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        BroadcastHelper.unregisterReceiver(scrollToTopReceiver);
    }

    @SuppressLint("HandlerLeak")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindClickListeners();
        cachePath = AppUtils.getCachePath(getActivity());
        imageCache = new f(getActivity(), "fm_radio_image");

        // The adapter must exist before requestData, which clears it, and before any worker
        // message reads its entries.
        adapter = new NearChannelAdapter(this, listView, imageCache, 3);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnScrollListener(scrollListener);
        playerCallback = new PlayerCallback(this);
        AppStatistics.registerCallback(playerCallback);

        // Shows the loading view first. requestData then either queues the fetch or, when offline,
        // switches straight to the failed view.
        showLoading();
        requestData();

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.kugou.fm.msg.refresh.song.info");
        filter.addAction("KG_ACTION_COLLECT_DATA");
        BroadcastHelper.registerReceiver(dataReceiver,
                filter);

        scrollToTopReceiver = new BroadcastReceiver() {
            {
                if (DebugFlags.enabled) {
                    System.out.println(Hack.class);
                }
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(
                        "action_radio_top")) {
                    listView.setSelection(0);
                }
            }
        };
    }

    private void bindClickListeners() {
        refreshButton.setOnClickListener(this);
        noRadioLayout.setOnClickListener(this);
    }

    private void requestData() {
        // Clears the old rows so a retry never appends to them. Removing any queued 66 keeps at
        // most one first-page load pending.
        adapter.clear();
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            workerHandler.removeMessages(66);
            workerHandler.sendEmptyMessage(66);
        } else {
            showLoadFailed();
        }
    }

    @Override
    protected void onSkinAllChanged() {
        super.onSkinAllChanged();
    }

    @Override
    protected void dispatchMessage(Message msg) {
        // loadState is read once, so the checks in case 0 and the fall-through into case 2 see the
        // same value.
        int loadingState = this.loadState;
        int stateIdentity = msg.arg1;

        switch (msg.what) {
        // First page of radios arrived: show it, then ask the worker to build the song-name
        // batches (80). An empty list shows the no-radio view and reports status 2, a null list
        // reports -1.
        case 68: // 拉第一个页面,然后开启一个线程拉去歌名
            ArrayList<RadioEntry> firstFetch = (ArrayList<RadioEntry>) msg.obj;
            if (firstFetch != null) {
                if (firstFetch.size() > 0) {
                    adapter.addEntries(firstFetch);
                    adapter.notifyDataSetChanged();
                    showContent();
                    workerHandler
                            .sendEmptyMessage(80);
                    broadcastLoadStatus(1);
                } else {
                    loadingLayout.setVisibility(View.GONE);
                    noRadioLayout.setVisibility(View.VISIBLE);
                    broadcastLoadStatus(2);
                }
            } else {
                broadcastLoadStatus(-1);
            }
            break;
        // Acted on only when arg1 matches the current load state; a mismatch returns without
        // reaching case 2. At state 2 or above it scrolls to the top when there are rows and
        // resets to 0. For example, state 2 with arg1 2 scrolls and resets, and the copied value 2
        // then fails case 2's check.
        case 0:
            if (stateIdentity == loadingState) {
                if (loadingState >= 2) {
                    if (listView != null && listView.getCount() > 0) {
                        listView.setSelection(0);
                    }
                    resetLoadState();
                }
            } else {
                return;
            }
            // fall through
        case 2:
            if (loadingState == 1) {
                resetLoadState();
            }
            break;
        // The first-page fetch failed. showLoadFailed also broadcasts status -1, so listeners
        // learn of the failure.
        case 73:
            showLoadFailed();
            break;
        case 70:
            adapter.notifyDataSetChanged();
            break;
        // Each player event forwarded by PlayerCallback only redraws the rows from the current
        // entries.
        case 13141:
        case 13145:
        case 13140:
        case 13144:
            refreshAdapter();
            break;
        // One batch of song names has been applied. batchIndex is advanced before 69 is requested
        // again, so the batches are fetched in order. The chain stops once case 69 finds
        // batchIndex equal to batchCount and sends nothing more.
        case 81:
            adapter.notifyDataSetChanged();
            batchIndex++;
            workerHandler.sendEmptyMessage(69);
            break;
        }

    }

    protected void resetLoadState() {
        loadState = 0;
    }

    @Override
    protected void handleWorkerMessage(Message msg) {
        switch (msg.what) {

        // Load the first page. Without a passed-in list, category 0 fetches hot radios (first 50)
        // and any other category fetches its typed list. A failed fetch shows the retry state (73).
        case 66: {
            // resultMsg is prepared up front and filled by whichever source the branch uses.
            Message resultMsg = handler
                    .obtainMessage(68);
            if (entries == null) {
                if (category == 0) {
                    RadioResult fetchResult = HotRadioFetcher.getInstance()
                            .fetchHotRadios();
                    if (fetchResult.isSuccess()) {
                        resultMsg.obj = fetchResult
                                .getFirstRadios(50);
                        if (FMMainFragment.instance != null)
                            FMMainFragment.instance.waitForFragmentFirstStart();
                        // Dropping any earlier 68 means the list is filled only from this latest
                        // first page.
                        handler.removeMessages(68);
                        handler.sendMessage(resultMsg);
                    } else {
                        handler.sendEmptyMessage(73);
                    }
                } else {
                    RadioResult fetchResult = new TypeRadioFetcher(category)
                            .fetchTypeRadios();
                    if (fetchResult.isSuccess()) {
                        resultMsg.obj = fetchResult
                                .getRadios();
                        if (FMMainFragment.instance != null)
                            FMMainFragment.instance.waitForFragmentFirstStart();
                        handler.removeMessages(68);
                        handler.sendMessage(resultMsg);
                    } else {
                        handler.sendEmptyMessage(73);
                    }
                }
            } else {
                // A passed-in list is trimmed without fetching. For example, 120 stations in
                // category 3 give the first 30, 12 stations give all 12, and 70 stations in
                // category 0 give the first 50.
                int size = category == 0 ? 50 : 30;
                int numEntries = entries.size() > size ? size : entries.size();
                ArrayList<RadioEntry> firstFetched = new ArrayList<RadioEntry>();
                for (int i = 0; i < numEntries; ++i) {
                    firstFetched.add(entries.get(i));
                }
                resultMsg.obj = firstFetched;
                // Unlike the fetch branches, this calls the fragment's own
                // waitForFragmentFirstStart rather than the one on FMMainFragment.instance.
                waitForFragmentFirstStart();
                handler.removeMessages(68);
                handler.sendMessage(resultMsg);
            }
        }
            break;
        case 80: {
            // Builds the batch keys from the rows now in the adapter and starts with the first
            // batch. An empty adapter, or an empty key list, leaves the song names unloaded.
            ArrayList<RadioEntry> radios = adapter.getEntries();
            if (radios != null && radios.size() > 0) {
                songKeys = buildSongKeyBatches(radios);
                if (songKeys.size() > 0)
                    workerHandler
                            .sendEmptyMessage(69);
            }

            break;
        }
        // Fetch songs for a single batch and copy each matching song name onto its radio entry. Any
        // exception, including a null song map, still sends 81, so the next batch is fetched.
        case 69: {
            try {
                ArrayList<RadioEntry> radios = adapter.getEntries();
                if (batchIndex < batchCount && songKeys != null
                        && radios != null && radios.size() > 0) {
                    // The key holds up to 40 station ids joined by "*", as built by
                    // buildSongKeyBatches.
                    String songKey = songKeys.get(batchIndex);
                    if (!TextUtils.isEmpty(songKey)) {
                        HashMap<Long, SongEntry> songMap = SongListLoader.getInstance()
                                .fetchSongs(songKey);
                        // Every row is checked against the returned map, not just the rows of this
                        // batch, so any station found in the map gets its song name.
                        int size = radios.size();
                        if (size > 0) {
                            for (int i = 0; i < size; i++) {
                                RadioEntry entry = radios.get(i);
                                SongEntry song = songMap.get(entry.getRadioId());
                                if (song != null)
                                    entry.setSongName(song.getSongName());
                            }
                            // 81 is sent only when a batch was applied. An empty key, or a failed
                            // guard above, sends nothing and ends the chain.
                            handler.sendEmptyMessage(81);
                        }
                    }
                }
            } catch (Exception e) {
                handler.sendEmptyMessage(81);
            }

            break;
        }
        // Refresh songs for the rows on screen only (the list has no header), joining their ids
        // with "*". An out-of-range row or an empty range throws, and the catch swallows that, so
        // nothing is refreshed.
        case 71: {
            try {
                if (listView != null && adapter != null) {
                    int firstVisPos = listView.getFirstVisiblePosition();
                    int lastVisPos = listView.getLastVisiblePosition();

                    ArrayList<RadioEntry> radios = adapter.getEntries();
                    if (radios != null && radios.size() > 0) {
                        StringBuffer sb = new StringBuffer();
                        for (int i = firstVisPos; i <= lastVisPos; i++) {
                            sb.append(radios.get(i).getRadioId());
                            sb.append("*");
                        }
                        // Drops the trailing "*". For example, rows 3 to 5 give their three ids
                        // separated by two stars.
                        sb.deleteCharAt(sb.length() - 1);
                        String songKey = sb.toString();
                        if (!TextUtils.isEmpty(songKey)) {
                            HashMap<Long, SongEntry> songMap = SongListLoader
                                    .getInstance().fetchSongs(songKey);
                            int size = radios.size();
                            if (size > 0) {
                                for (int i = 0; i < size; i++) {
                                    RadioEntry entry = radios.get(i);
                                    SongEntry song = songMap.get(entry.getRadioId());
                                    if (song != null)
                                        entry.setSongName(song.getSongName());
                                }
                                if (!suppressRefresh)
                                    handler.sendEmptyMessage(70);
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }

            break;
        }
        }

    }

    /**
     * Splits the stations into keys of 40 "*"-joined ids, plus one key for any remainder, and sets
     * batchCount to the number of keys. For example, 95 stations give two full keys and one of 15
     * (batchCount 3), while 80 give exactly two (batchCount 2). The list is also stored in
     * songKeys here. On an exception, the keys built so far are returned and batchCount keeps its
     * previous value.
     */
    private ArrayList<String> buildSongKeyBatches(ArrayList<RadioEntry> radios) {
        try {
            songKeys = new ArrayList<String>();
            totalCount = radios.size();
            int numBatch = totalCount / 40;
            for (int i = 0; i < numBatch; ++i) {
                StringBuffer sb = new StringBuffer();
                for (int k = 0; k < 40; ++k) {
                    sb.append(radios.get(i * 40
                            + k).getRadioId()
                            + "*");
                }
                // Removes the separator after the last id of the full batch.
                sb.deleteCharAt(sb.length() - 1);
                songKeys.add(sb.toString());
            }
            if (totalCount
                    % 40 > 0) {
                StringBuffer sb = new StringBuffer();
                for (int m = 0; m < totalCount
                        % 40; ++m) {
                    sb.append(
                            radios.get(m
                                    + numBatch
                                    * 40).getRadioId())
                            .append("*");
                }
                sb.deleteCharAt(sb.length() - 1);
                songKeys.add(sb.toString());
                batchCount = numBatch + 1;
            } else {
                batchCount = numBatch;
            }
            return songKeys;
        } catch (Exception e) {
            return songKeys;
        }
    }

    /**
     * Finds the tapped station by radio id in the adapter's original list and plays that whole
     * list from the match. When no id matches, it falls back to the row position. The statistic
     * sent depends on whether the match is the station already playing or paused. Offline, only a
     * network tip is shown.
     */
    private void playRadioAt(int position, NearChannelAdapter itemAdapter) {
        if (NetworkUtils.isNetworkAvailable()) {
            RadioEntry entry = itemAdapter.getEntry(position);
            // A new list object is handed to RadioListManager, so later changes to the adapter's
            // list object don't alter the list passed in.
            ArrayList<RadioEntry> newEntries = new ArrayList<RadioEntry>();
            newEntries.addAll(adapter.getOriginalEntries());
            int index = position;
            for (int i = 0; i < newEntries.size(); i++) {
                if (entry.getRadioId() == newEntries.get(i).getRadioId()) {
                    index = i;
                    break;
                }
            }
            if (AppStatistics.isPlaying() || AppStatistics.isPaused()) {
                if (newEntries.get(index).getRadioId() == AppStatistics
                        .getCurrentRadioId()) {
                    ServiceHelper.sendStatistics(
                            new StatEvent(getActivity(),
                                    StatisticsKey.CLICK_PLAYING_RADIO));
                } else {
                    reportPlayStatistics();
                }
            } else {
                reportPlayStatistics();
            }
            RadioListManager.getInstance().playRadio(getActivity(),
                    newEntries, index);
        } else {
            NetworkUtils.showNetworkTip(1010);
        }
    }

    /**
     * Categories 0 to 11 each have their own key. Any other index reports nothing.
     */
    private void reportPlayStatistics() {
        switch (category) {
        case 0:
            ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.PLAY_HOT_CATEGORY_RADIO));
            break;
        case 1:
            ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.PLAY_CATEGORY_1_RADIO));
            break;
        case 2:
            ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.PLAY_CATEGORY_2_RADIO));
            break;
        case 3:
            ServiceHelper.sendStatistics(new StatEvent(getActivity(),
                    StatisticsKey.PLAY_CATEGORY_3_RADIO));
            break;
        case 4:
            ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.PLAY_CATEGORY_4_RADIO));
            break;
        case 5:
            ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.PLAY_CATEGORY_5_RADIO));
            break;
        case 6:
            ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.PLAY_CATEGORY_6_RADIO));
            break;
        case 7:
            ServiceHelper.sendStatistics(new StatEvent(getActivity(),
                    StatisticsKey.PLAY_CATEGORY_7_RADIO));
            break;
        case 8:
            ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.PLAY_CATEGORY_8_RADIO));
            break;
        case 9:
            ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.PLAY_CATEGORY_9_RADIO));
            break;
        case 10:
            ServiceHelper.sendStatistics(new StatEvent(getActivity(),
                    StatisticsKey.PLAY_CATEGORY_10_RADIO));
            break;
        case 11:
            ServiceHelper.sendStatistics(new StatEvent(getActivity(), StatisticsKey.PLAY_CATEGORY_11_RADIO));
            break;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Both the refresh button and the empty view retry the load. The retry runs 100 ms after
        // the loading view is shown.
        if (id == FmIdRes.btn_refresh || id == FmIdRes.fm_location_no_radio_layout) {
            showLoading();
            view.postDelayed(new Runnable() {
                {
                    if (DebugFlags.enabled) {
                        System.out.println(Hack.class);
                    }
                }

                @Override
                public void run() {
                    // A load is requested when there is no connection or the app is online;
                    // otherwise (offline mode) the offline tip is shown and the view switches to
                    // the failed state.
                    if (!NetworkUtils.isNetworkAvailable(getActivity())
                            || EnvironmentManager.isOnline()) {
                        requestData();
                    } else {
                        ViewUtils.showOfflineTip(getActivity());
                        showLoadFailed();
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
        // Each of the three show methods sets all four state views, so only one of loading, failed
        // and content is visible afterwards. The empty view is shown by case 68 instead.
        loadingLayout.setVisibility(View.VISIBLE);
        refreshLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.GONE);
        noRadioLayout.setVisibility(View.GONE);
    }

    private void showLoadFailed() {
        loadingLayout.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
        noRadioLayout.setVisibility(View.GONE);
        broadcastLoadStatus(-1);
    }

    private void showContent() {
        loadingLayout.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        noRadioLayout.setVisibility(View.GONE);
    }

    /**
     * Status 1 means rows are shown, 2 means an empty list, and -1 means a failed or null load.
     * The same string is used as both the action and the extra key.
     */
    private void broadcastLoadStatus(int status) {
        Intent intent = new Intent("kg_action_radio_fm_load_status");
        intent.putExtra("kg_action_radio_fm_load_status", status);
        BroadcastHelper
                .sendBroadcast(intent);
    }

    private void refreshAdapter() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases what onActivityCreated set up. adapter and imageCache are null-checked, so
        // teardown works even if they were never created.
        if (adapter != null)
            adapter.recycle();
        AppStatistics.unregisterCallback(playerCallback);
        if (dataReceiver != null) {
            // An exception from unregistering is ignored so the rest of teardown still runs.
            try {
                BroadcastHelper.unregisterReceiver(dataReceiver);
            } catch (Exception e) {
            }
        }

        if (imageCache != null) {
            imageCache.c();
            imageCache.f();
        }
    }

}
